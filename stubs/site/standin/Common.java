// Stand-in for the pen-pal web site, written for this project's tests and start command:
// pages several areas share: the own profile editor (mprofile.php, sections about and lang) and
// the send-message page that names the thread with a member (GET pm.php?action=send&uid=N; none when they blocked you),
// and the member actions: bookmarks.php, block.php and friends.php (add, request, delete).
package standin;

import static standin.Html.*;

import java.util.List;

class Common implements Site.Pages {
	static final String[] ABOUT = { "description", "requests", "hobbies", "music", "books", "movies", "tv", "quotes" };

	public void register(final Site s) {
		s.on("/mprofile.php", r -> {
			if (r.me == null) return s.loggedOut();
			String token = token(r.me);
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
			if (s.state.blocked(other.name, r.me.name)) return Response.html(page("Error", "<p>This member does not accept your messages.</p>"));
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
			s.on("/bookmarks.php", r -> mark(s, r, s.state.bookmarks, "mark_id", "new"));
		s.on("/block.php", r -> mark(s, r, s.state.blocks, "uid", "block"));
		s.on("/friends.php", r -> {
			if (r.me == null) return s.loggedOut();
			String todo = r.param("todo");
			State.Member other = s.state.byUid(r.param(r.isPost() || "add".equals(todo) ? "uid" : "friend"));
			if (other == null) return Response.html(page("Error", "<p>No such member.</p>"));
			String me = r.me.name;
			if ("delete".equals(todo)) {
				s.state.friendships.removeIf(f -> f.a.equals(me) && f.b.equals(other.name) || f.a.equals(other.name) && f.b.equals(me));
			} else if ("add".equals(todo)) {
				return Response.html(page("Add a friend", tag("form", hidden("csrf_token", token(r.me)) + hidden("uid", other.uid)
						+ hidden("todo", "submit_request") + textarea("msg", "msg", ""), "method", "post")));
			} else if ("submit_request".equals(todo) && token(r.me).equals(r.form.first("csrf_token"))
					&& !s.state.friends(me, other.name) && State.first(s.state.requests, q -> q.from.equals(me) && q.to.equals(other.name)) == null) {
				State.FriendRequest q = new State.FriendRequest();
				q.id = s.state.nextId();
				q.from = me;
				q.to = other.name;
				q.time = State.now();
				s.state.requests.add(q);
			}
			return Response.html(page("Friends", "<p>Done.</p>"));
		});
	}

	/** the member's csrf token for the site's forms */
	private static String token(State.Member m) { return "tok" + m.uid; }

	/** todo=on&key=uid adds the mark, any other todo removes it: the mark of the signed-in member on that member */
	private static Response mark(Site s, Request r, List<State.Mark> marks, String key, String on) {
		if (r.me == null) return s.loggedOut();
		State.Member other = s.state.byUid(r.param(key));
		String todo = r.param("todo"), me = r.me.name;
		if (other == null) return Response.html(page("Error", "<p>No such member.</p>"));
		marks.removeIf(m -> m.owner.equals(me) && m.member.equals(other.name));
		if (on.equals(todo)) {
			State.Mark m = new State.Mark();
			m.owner = me;
			m.member = other.name;
			marks.add(m);
		}
		return Response.html(page("Done", "<p>Done.</p>"));
	}
}
