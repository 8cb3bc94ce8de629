// Stand-in for the pen-pal web site, written for this project's tests and start command:
// private messages on pm.php: the thread list (POST view=paged, filters all/new/online/username, paged),
// a thread (GET thread_id=N, newest first, paged; fetching marks the other's messages read),
// sending (POST action=send_message, answers JSON {"body": "<div class=pm_msg>"}) and deleting a thread.
// GET action=send (the send page) is Common's.
package standin;

import static standin.Html.*;

import java.text.SimpleDateFormat;
import java.util.*;

class Messages implements Site.Pages {
	static final int PER_PAGE = 3;

	public void register(final Site s) {
		s.on("/pm.php", r -> {
			if (r.me == null) return s.loggedOut();
			String me = r.me.name, action = r.param("action");
			if (r.query.has("thread_id")) return thread(s, r, Integer.parseInt(r.query.first("thread_id")));
			if (!r.isPost()) return null;
			State.MsgThread t = "send_message".equals(action) || "delete_thread".equals(action) ? mine(s, r.form.first("thread"), me) : null;
			if ("send_message".equals(action)) {
				if (t == null) return Response.html(page("Error", "<p>No such conversation.</p>"));
				if (r.form.first("message").trim().isEmpty()) return Response.json("{\"body\":" + json("<div class=\"pm_warn\">The message is empty.</div>") + "}");
				State.Message m = new State.Message();
				m.id = s.state.nextId();
				m.thread = t.id;
				m.from = me;
				m.text = r.form.first("message");
				m.time = State.now();
				s.state.messages.add(m);
				return Response.json("{\"body\":" + json(msg(s, m)) + "}");
			}
			if ("delete_thread".equals(action)) {
				if (t != null) {
					s.state.threads.remove(t);
					s.state.messages.removeIf(m -> m.thread == t.id);
				}
				return Response.html(page("Done", "<p>Done.</p>"));
			}
			return list(s, r);
		});
	}

	/** the thread with that id if the member takes part in it, else null */
	private static State.MsgThread mine(Site s, String id, String me) {
		State.MsgThread t = id == null || !id.matches("\\d+") ? null : s.state.thread(Integer.parseInt(id));
		return t != null && (t.a.equals(me) || t.b.equals(me)) ? t : null;
	}

	/** oldest first */
	private static List<State.Message> messages(Site s, int thread) {
		List<State.Message> l = s.state.messagesIn(thread);
		l.sort((x, y) -> Long.compare(x.time, y.time));
		return l;
	}

	/** the last "page" value counts (the app may send several) */
	private static int pageNo(Request r) {
		List<String> p = r.form.has("page") ? r.form.all("page") : r.query.all("page");
		return p.isEmpty() ? 1 : Math.max(1, Integer.parseInt(p.get(p.size() - 1)));
	}

	private static String lastPage(String href, int pages) {
		return pages > 1 ? tag("a", "&raquo;", "title", "Last page", "href", href + "&page=" + pages) : "";
	}

	private static Response list(Site s, Request r) {
		String me = r.me.name, filter = r.form.first("filter"), value = r.form.first("filter_value");
		List<State.MsgThread> ts = new ArrayList<>();
		for (State.MsgThread t : s.state.threadsOf(me)) {
			State.Member o = s.state.member(t.other(me));
			if (s.state.messagesIn(t.id).isEmpty() || "new".equals(filter) && !unread(s, t, me) || "online".equals(filter) && !o.online
					|| "username".equals(filter) && !o.name.toLowerCase().contains(value == null ? "" : value.toLowerCase())) continue;
			ts.add(t);
		}
		ts.sort((x, y) -> Long.compare(last(s, y.id).time, last(s, x.id).time));
		int page = pageNo(r), pages = (ts.size() + PER_PAGE - 1) / PER_PAGE;
		StringBuilder b = new StringBuilder();
		for (State.MsgThread t : ts.subList(Math.min(ts.size(), (page - 1) * PER_PAGE), Math.min(ts.size(), page * PER_PAGE))) {
			State.Member o = s.state.member(t.other(me));
			State.Message m = last(s, t.id);
			String cls = unread(s, t, me) ? "new" : "";
			String own = m.from.equals(me) ? img(s.photoUrl(r.me.photo, "50x50")) : "";
			b.append(div("pm_thread " + cls, tag("div", tag("div", a("/" + o.name, img(s.photoUrl(o.photo, "50x50"))))
					+ tag("div", tag("div", span(o.online ? "online" : "off", "") + tag("a", esc(o.name) + tag("span", "" + o.age),
							"class", o.female() ? "female" : "male", "href", "/" + o.name))
							+ tag("div", img(s.flagUrl(o.country))) + tag("div", esc(o.city + ", " + o.country)) + tag("div", State.ago(m.time)))
					+ tag("a", own + esc(m.text), "class", cls, "href", "pm.php?thread_id=" + t.id))));
		}
		return Response.html(page("Messages", tag("div", b.toString(), "id", "threads_left")
				+ lastPage("pm.php?view=paged&filter=" + (filter == null ? "" : filter), pages)));
	}

	private static boolean unread(Site s, State.MsgThread t, String me) {
		return State.first(s.state.messagesIn(t.id), m -> !m.read && !m.from.equals(me)) != null;
	}

	private static State.Message last(Site s, int thread) {
		List<State.Message> l = messages(s, thread);
		return l.get(l.size() - 1);
	}

	private static Response thread(Site s, Request r, int id) {
		State.MsgThread t = mine(s, "" + id, r.me.name);
		if (t == null) return Response.html(page("Error", "<p>No such conversation.</p>"));
		State.Member o = s.state.member(t.other(r.me.name));
		String top = tag("div", tag("a", img(s.photoUrl(o.photo, "50x50")) + span(o.online ? "online" : "off", ""),
				"class", o.female() ? "female" : "male", "href", "/" + o.name)
				+ (o.online ? span("online_now", "Online now") : tag("i", "Last online " + State.ago(o.lastLogin))), "id", "pm_top_row");
		List<State.Message> all = messages(s, id);
		Collections.reverse(all);
		int page = pageNo(r), pages = (all.size() + PER_PAGE - 1) / PER_PAGE;
		StringBuilder b = new StringBuilder();
		for (State.Message m : all.subList(Math.min(all.size(), (page - 1) * PER_PAGE), Math.min(all.size(), page * PER_PAGE)))
			b.append(msg(s, m));
		String body = all.isEmpty() ? div("no_messages", "No messages yet.")
				: tag("div", b.toString(), "id", "conversation", "data-thread-id", "" + id) + lastPage("pm.php?thread_id=" + id, pages);
		for (State.Message m : all) if (!m.from.equals(r.me.name)) m.read = true;
		return Response.html(page("Conversation with " + o.name, top + body));
	}

	/** one message; [img]URL[/img] becomes an image and URLs links, both relative to the site */
	private static String msg(Site s, State.Message m) {
		State.Member f = s.state.member(m.from);
		SimpleDateFormat when = new SimpleDateFormat("d MMM yy, HH:mm 'UTC'", Locale.US);
		when.setTimeZone(TimeZone.getTimeZone("UTC"));
		String text = text(m.text).replaceAll("\\[img\\]https?://[^/\\[]*(/[^\\[\"]*)\\[/img\\]", "<img src=\"$1\">")
				.replaceAll("(https?://[^\\s<\\[\"]+)", "<a href=\"/url_redirect.php?href=$1\">$1</a>");
		return tag("div", tag("div", a("/" + f.name, img(s.photoUrl(f.photo, "50x50"))))
				+ tag("div", tag("a", esc(f.name), "class", f.female() ? "female" : "male", "href", "/" + f.name))
				+ tag("div", span("", when.format(new Date(m.time)))) + tag("div", text),
				"class", m.read ? "pm_msg" : "pm_msg pm_unread", "id", "msg_" + m.id);
	}
}
