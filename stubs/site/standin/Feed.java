// Stand-in for the pen-pal web site, written for this project's tests and start command:
// the feed (feed.php) built from the state of the signed-in member and their friends, the app's
// info note (app/note) and the profile views page (views.php).
package standin;

import static standin.Html.*;

import java.util.*;

class Feed implements Site.Pages {
	public void register(final Site s) {
		s.on("/feed.php", r -> r.me == null ? s.loggedOut() : Response.html(page("Feed", feed(s, r.me))));
		s.on("/app/note", r -> Response.html(page("News", div("note", "<p>What is new in this version of the app.</p>"))));
		s.on("/views.php", r -> {
			if (r.me == null) return s.loggedOut();
			List<State.View> views = s.state.viewsOf(r.me.name);
			StringBuilder b = new StringBuilder(tag("h1", "Your profile was viewed " + a("/views.php", views.size() + " time(s)")));
			for (State.View v : views) {
				State.Member m = s.state.member(v.viewer);
				String info = m.age + img("/images/" + (m.online ? "online" : "offline") + ".png") + a("/" + m.name, esc(m.name))
						+ span("city", esc(m.city) + a("/country/" + m.country, img(s.flagUrl(m.country))));
				b.append(div("viewBox " + (m.female() ? "female" : "male"),
						tag("div", a("/" + m.name, img(s.photoUrl(m.photo, "100x100"))) + tag("div", info)) + tag("div", State.ago(v.time) + " |")));
			}
			return Response.html(page("Profile views", b.toString()));
		});
	}

	/** one .feedItem per event of the member and their friends, newest first */
	static String feed(Site s, State.Member me) {
		State st = s.state;
		List<State.Member> who = st.friendsOf(me.name);
		who.add(0, me);
		List<Object[]> items = new ArrayList<>(); // {time, html}
		for (State.Member m : who) {
			String user = a("/" + m.name, span(m.female() ? "female" : "male", esc(m.name)));
			if (m.status != null && !m.status.isEmpty())
				items.add(item(s, m, m.statusTime, State.ago(m.statusTime), user + span("feedUserStatus", esc(m.status))));
			if (st.birthdays.contains(m.name))
				items.add(item(s, m, State.now(), "today", user + span("birthday", "Birthday today!")));
			for (State.Note n : st.notesOf(m.name))
				items.add(item(s, m, n.time, State.ago(n.time), user + " wrote a new note '" + a("notes.php?note_id=" + n.id, esc(n.title)) + "'."));
			for (State.Album al : st.albumsOf(m.name)) {
				List<State.Photo> ps = st.photosIn(al.id);
				if (ps.isEmpty()) continue;
				ps.sort((x, y) -> Long.compare(y.time, x.time));
				StringBuilder th = new StringBuilder();
				for (State.Photo p : ps)
					th.append(a("photo.php?pid=" + p.id + "&aid=" + al.id + "&uid=" + m.uid, img(s.photoUrl(p.id, "100x100"))));
				items.add(item(s, m, ps.get(0).time, State.ago(ps.get(0).time), user + tag("div", "added " + ps.size() + " photos to "
						+ a("album.php?aid=" + al.id + "&uid=" + m.uid, esc(al.name))) + div("feedAlbTh", tag("div", th.toString()))));
			}
		}
		// new friendships of the friends (not with me): a row of user names
		for (State.Friendship f : st.friendships)
			if (!f.a.equals(me.name) && !f.b.equals(me.name) && (st.friends(me.name, f.a) || st.friends(me.name, f.b))
					&& f.time > State.now() - 7 * 24 * 3600000L)
				items.add(item(s, null, f.time, State.ago(f.time), a("/" + f.a, esc(f.a)) + " and " + a("/" + f.b, esc(f.b)) + " are now friends"));
		items.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
		StringBuilder b = new StringBuilder();
		for (Object[] i : items) b.append(i[1]);
		return b.toString();
	}

	/** m == null: a group row without a member thumb */
	private static Object[] item(Site s, State.Member m, long time, String when, String content) {
		String thumb = m == null ? img("/images/group.png") : a("/" + m.name, img(s.photoUrl(m.photo, "50x50")));
		return new Object[] { time, div("feedItem", div("feedUserThumb", thumb) + div("feedItemContent", content + span("feedUpdatedTxt", when))) };
	}
}
