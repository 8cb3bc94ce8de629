// Stand-in for the pen-pal web site, written for this project's tests and start command:
// notes.php: a member's notes list (?uid=N, else the own), a note with its comments (?note_id=N),
// its edit page (todo=edit), its delete link (todo=delete), and the posts add_note, modify_note, add_comment.
// Links in a note body go out through /url_redirect.php?href=<target> (the app opens the target itself).
package standin;

import static standin.Html.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Notes implements Site.Pages {
	static final Pattern URL = Pattern.compile("https?://[^\\s<\"]+");

	public void register(final Site s) {
		s.on("/notes.php", r -> {
			if (r.me == null) return s.loggedOut();
			State st = s.state;
			String todo = r.param("todo"), id = r.param("note_id");
			State.Note n = id == null ? null : st.note(Integer.parseInt(id));
			boolean mine = n != null && n.owner.equals(r.me.name);
			if ("add_note".equals(todo) || "modify_note".equals(todo) && mine) {
				if (n == null) {
					n = new State.Note();
					n.id = st.nextId();
					n.owner = r.me.name;
					n.time = State.now();
					st.notes.add(n);
				}
				n.title = r.form.first("subject");
				n.body = r.form.first("msg");
				n.viewAcl = Integer.parseInt(r.form.first("view_acl"));
				n.commentAcl = Integer.parseInt(r.form.first("comment_acl"));
			} else if ("add_comment".equals(todo) && n != null && visible(st, n, r.me.name)) {
				State.Comment c = new State.Comment();
				c.id = st.nextId();
				c.target = n.id;
				c.author = r.me.name;
				c.text = r.form.first("message");
				c.time = State.now();
				c.isNew = !mine;
				st.noteComments.add(c);
			} else if ("edit".equals(todo) && mine) {
				return Response.html(page("Edit note", tag("form", hidden("todo", "modify_note") + hidden("note_id", "" + n.id)
						+ input("text", "subject", n.title) + tag("textarea", esc(n.body), "name", "msg")
						+ select("view_acl", n.viewAcl, 0, "Everyone", "Friends", "Only me")
						+ select("comment_acl", n.commentAcl, 1, "Everyone", "Friends", "Nobody"), "method", "post")));
			} else if ("delete".equals(todo) && mine) {
				final int gone = n.id;
				st.notes.remove(n);
				st.noteComments.removeIf(c -> c.target == gone);
				n = null;
			} else if (id == null) {
				State.Member owner = r.query.has("uid") ? st.byUid(r.query.first("uid")) : r.me;
				if (owner == null) return Response.html(page("Notes", "<p>No such member.</p>"));
				StringBuilder b = new StringBuilder();
				List<State.Note> l = st.notesOf(owner.name);
				l.sort((x, y) -> Long.compare(y.time, x.time));
				for (State.Note x : l) if (visible(st, x, r.me.name)) b.append(note(st, x, r.me, div("", esc(x.body))));
				return Response.html(page("Notes", b.toString()));
			}
			if (n == null || !visible(st, n, r.me.name)) return Response.html(page("Notes", "<p>No such note.</p>"));
			StringBuilder b = new StringBuilder(note(st, n, r.me, div("noteBody", links(text(n.body)))));
			for (State.Comment c : st.commentsOnNote(n.id)) {
				State.Member m = st.member(c.author);
				b.append(div("cmt", a(m.name, img(s.photoUrl(m.photo, "50x50"))) + "<div><div>" + nameLink(m)
						+ span("", m.age + ", " + img(s.flagUrl(m.country)) + " " + esc(m.city + ", " + m.country)) + span("", State.ago(c.time))
						+ "</div>" + div("", text(c.text)) + "</div>"));
			}
			b.append(tag("form", hidden("todo", "add_comment") + hidden("note_id", "" + n.id) + hidden("owner_id", st.member(n.owner).uid)
					+ tag("textarea", "", "name", "message"), "class", "cmtForm", "action", "notes.php", "method", "post"));
			return Response.html(page(n.title, b.toString()));
		});
	}

	static boolean visible(State st, State.Note n, String me) {
		return n.owner.equals(me) || n.viewAcl == 0 || n.viewAcl == 1 && st.friends(n.owner, me);
	}

	/** a .note: the owner's first cell has edit|delete links before the title; body is the second child */
	static String note(State st, State.Note n, State.Member me, String body) {
		int k = st.commentsOnNote(n.id).size();
		String q = "notes.php?note_id=" + n.id, cnt = k == 0 ? "Add a comment" : k + (k == 1 ? " comment" : " comments");
		return div("note", "<div>" + (n.owner.equals(me.name) ? "<div>" + a("notes.php?todo=edit&note_id=" + n.id, "Edit") + span("", "|")
				+ a("notes.php?todo=delete&note_id=" + n.id, "Delete") + "</div>" : "") + a(q, esc(n.title)) + span("", State.ago(n.time))
				+ "</div>" + body + "<div><div><span></span>" + span("", a(q + "#comments", cnt)) + "</div></div>");
	}

	static String select(String name, int value, int from, String... labels) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < labels.length; i++)
			b.append("<option value=\"" + (i + from) + "\"" + (i + from == value ? " selected" : "") + ">" + labels[i] + "</option>");
		return tag("select", b.toString(), "id", name, "name", name);
	}

	/** web addresses in escaped text become links through url_redirect.php */
	static String links(String html) {
		Matcher m = URL.matcher(html);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String u = m.group().replace("&amp;", "&");
			m.appendReplacement(b, Matcher.quoteReplacement(a("/url_redirect.php?href=" + URLEncoder.encode(u, StandardCharsets.UTF_8), m.group())));
		}
		return m.appendTail(b).toString();
	}
}
