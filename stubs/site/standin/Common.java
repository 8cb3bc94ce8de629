// Stand-in for the pen-pal web site, written for this project's tests and start command:
// pages several areas share: the own profile editor (mprofile.php, sections about and lang) and
// the send-message page that names the thread with a member (GET pm.php?action=send&uid=N).
package standin;

import static standin.Html.*;

import java.util.List;

class Common implements Site.Pages {
	static final String[] ABOUT = { "description", "requests", "hobbies", "music", "books", "movies", "tv", "quotes" };

	public void register(final Site s) {
		s.on("/mprofile.php", r -> {
			if (r.me == null) return s.loggedOut();
			String token = "tok" + r.me.uid;
			if (r.isPost() && token.equals(r.form.first("csrf_token"))) {
				if ("about".equals(r.form.first("section"))) {
					for (String key : ABOUT) if (r.form.has(key)) r.me.texts.put(key, r.form.first(key));
				} else if ("lang".equals(r.form.first("section"))) {
					List<String> codes = r.form.all("langs[]"), levels = r.form.all("langs_levels[]");
					r.me.speaks.clear();
					for (int i = 0; i < codes.size(); i++) {
						State.Lang l = new State.Lang();
						l.code = codes.get(i);
						l.level = Integer.parseInt(levels.get(i));
						r.me.speaks.add(l);
					}
				}
			}
			StringBuilder form = new StringBuilder(hidden("todo", "update") + hidden("section", "about") + hidden("geo_todo", "")
					+ hidden("csrf_token", token));
			for (String key : ABOUT) form.append(textarea(key, key, r.me.text(key)));
			return Response.html(page("Edit profile", tag("div", tag("h1", "Edit profile") + tag("form", form.toString(), "method", "post"),
					"id", "mprofCont")));
		});
		s.on("/pm.php", r -> {
			if (!"send".equals(r.query.first("action")) || r.isPost()) return null;
			if (r.me == null) return s.loggedOut();
			State.Member other = s.state.byUid(r.query.first("uid"));
			if (other == null) return Response.html(page("Error", "<p>No such member.</p>"));
			State.MsgThread t = s.state.threadBetween(r.me.name, other.name);
			if (t == null) {
				t = new State.MsgThread();
				t.id = s.state.nextId();
				t.a = r.me.name;
				t.b = other.name;
				s.state.threads.add(t);
			}
			return Response.html(page("Send a message", hidden("thread_id", String.valueOf(t.id)).replace("name=", "id=\"send_thread_id\" name=")
					+ a("/pm.php?view=paged&thread_id=" + t.id, "Show the conversation").replace("<a ", "<a id=\"change_view\" ")));
		});
	}
}
