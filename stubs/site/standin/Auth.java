// Stand-in for the pen-pal web site, written for this project's tests and start command:
// sign-in (POST /login.php, answered with a redirect to the home page), sign-out (/logout.php) and
// the home page.
package standin;

import static standin.Html.*;

class Auth implements Site.Pages {
	public void register(final Site s) {
		s.on("/login.php", r -> {
			if (!r.isPost()) return Response.html(r.me != null ? signedInPage(s, r.me) : loggedOutPage(""));
			String sid = s.state.login(r.form.first("login"), r.form.first("password"));
			if (sid == null) return Response.html(loggedOutPage("Login failed: wrong username or password."));
			// as the site does: the session cookie comes with a redirect to the home page
			return Response.html("").status(302).header("Location", s.base() + "/").cookie("interpals_sessid", sid);
		});
		s.on("/logout.php", r -> {
			if (r.sid != null) s.state.logout(r.sid);
			if (r.me != null && !s.state.sessions.containsValue(r.me.name)) r.me.online = false;
			return Response.html(page("Signed out", "<p>You have been signed out.</p>" + a("/login.php", "Sign in again")));
		});
		Site.Handler home = r -> Response.html(r.me != null ? signedInPage(s, r.me) : loggedOutPage(""));
		s.on("/", home);
		s.on("/index.php", home);
	}

	/** the account bar as the app reads it after sign-in: user name and avatar */
	static String topBar(Site s, State.Member m) {
		return "<div id=\"acctTop\"><div id=\"acctTopWelcomeThumb\">" + a("/" + m.name, img(s.photoUrl(m.photo, "50x50")))
				+ "</div><div id=\"acctTopWelcomeThumbLink\"><span>" + esc(m.name) + "</span></div></div>";
	}

	static String signedInPage(Site s, State.Member m) {
		return page("Home", topBar(s, m) + "<p>Welcome back, " + esc(m.name) + "!</p>");
	}

	static String loggedOutPage(String message) {
		return page("Sign in", (message.isEmpty() ? "" : "<p class=\"error\">" + esc(message) + "</p>")
				+ "<form method=\"post\" action=\"/login.php\"><input type=\"hidden\" name=\"action\" value=\"login\">"
				+ "<input type=\"text\" name=\"login\"><input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"Sign in\"></form>");
	}
}
