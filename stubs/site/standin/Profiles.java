// Stand-in for the pen-pal web site, written for this project's tests and start command:
// profile pages (GET /<name>; a view by another member is recorded), the wall (POST wall.php: a page,
// action=post; GET wall.php?action=delete&id=N) and the status (POST async/status.php, todo=save).
// Web addresses in the profile texts become links; a member without a city or without photos gets
// no city link or photos section.
package standin;

import static standin.Html.*;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class Profiles implements Site.Pages {
	static final int PAGE = 10;
	static final String[] TITLES = { "About me", "Requests", "Interests", "Favorite music", "Favorite books", "Favorite movies",
			"Favorite TV shows", "Favorite quotes" };

	public void register(final Site s) {
		s.on("/*", r -> {
			if (r.isPost() || !r.path.matches("/[A-Za-z0-9_]+")) return null;
			if (r.me == null) return s.loggedOut();
			State.Member m = s.state.member(r.path.substring(1));
			if (m == null) return Response.html(page("Profile", tag("div", "This user does not exist or the account has been deleted.", "id", "alert_bar")));
			if (m != r.me) {
				s.state.views.removeIf(v -> v.viewer.equals(r.me.name) && v.viewed.equals(m.name));
				State.View v = new State.View();
				v.viewer = r.me.name;
				v.viewed = m.name;
				v.time = State.now();
				s.state.views.add(v);
			}
			return Response.html(page(m.name, profile(s, r.me, m)));
		});
		s.on("/wall.php", r -> {
			if (r.me == null) return s.loggedOut();
			State st = s.state;
			if ("delete".equals(r.query.first("action"))) {
				int id = Integer.parseInt(r.query.first("id"));
				st.wall.removeIf(w -> w.id == id && (w.owner.equals(r.me.name) || w.author.equals(r.me.name)));
				return Response.html(page("Wall", "<p>Deleted.</p>"));
			}
			State.Member owner = st.byUid(r.param("owner") != null ? r.param("owner") : r.param("id"));
			if (owner == null) owner = r.param("owner_u") != null ? st.member(r.param("owner_u")) : r.me;
			if (owner == null) return Response.html(page("Error", "<p>No such member.</p>"));
			int offset = 0;
			if ("post".equals(r.param("action"))) {
				State.WallPost w = new State.WallPost();
				w.id = st.nextId();
				w.owner = owner.name;
				w.author = r.me.name;
				w.text = r.param("message");
				w.time = State.now();
				w.isNew = !w.author.equals(w.owner);
				st.wall.add(w);
			} else if (r.param("offset") != null) offset = Integer.parseInt(r.param("offset"));
			List<State.WallPost> all = st.wallOf(owner.name);
			StringBuilder b = new StringBuilder();
			int end = Math.min(all.size(), offset + PAGE);
			for (int i = offset; i < end; i++) b.append(post(s, r.me, all.get(i)));
			return Response.html(page("Wall", hidden("owner", owner.uid) + div("wall_posts", b.toString())
					+ div("showingx", "Showing " + (end > offset ? offset + 1 : 0) + "-" + end + " of " + all.size() + ".")));
		});
		s.on("/async/status.php", r -> {
			if (r.me == null) return s.loggedOut();
			if ("save".equals(r.param("todo"))) {
				r.me.status = r.param("status_msg");
				r.me.statusTime = State.now();
			}
			return Response.json("{\"status\":\"ok\"}");
		});
	}

	/** one .wall_post as WallMessage walks it: 4 children in the bottom line, or 6 with the delete link */
	static String post(Site s, State.Member me, State.WallPost w) {
		State.Member a = s.state.member(w.author);
		String cls = "wall_post" + (w.isNew ? " wp-new" : "") + (w.author.equals(w.owner) ? " wp-owner-post" : "");
		String head = nameLink(a)
				+ span(a.online ? "online" : "offline", "") + span("", img(s.flagUrl(a.country)) + esc(a.city + ", " + a.age));
		String ago = span("", State.ago(w.time));
		String bottom = tag("span", "", "id", "wp" + w.id) + span("", "") + a("/wall.php?owner=" + a.uid + "&owner_u=" + a.name, "Reply") + ago;
		if (w.owner.equals(me.name) || w.author.equals(me.name)) bottom = a("wall.php?action=delete&id=" + w.id, "Delete") + bottom + ago;
		return div(cls, tag("div", tag("div", a(a.name, img(s.photoUrl(a.photo, "50x50")))))
				+ tag("div", tag("div", text(w.text) + tag("div", head) + tag("div", bottom))));
	}

	static String profile(Site s, State.Member me, State.Member m) {
		State st = s.state;
		boolean own = me == m;
		String country = new Locale("", m.country).getDisplayCountry(Locale.ENGLISH);
		// first on the page: the app takes the first element whose own text holds "Speaks"/"Learning" (a status may too)
		StringBuilder langs = new StringBuilder("<div><b>Speaks</b>");
		for (State.Lang l : m.speaks) langs.append(lang(s, l));
		langs.append("</div><div><b>Learning</b>");
		for (State.Lang l : m.learns) langs.append(lang(s, l));
		langs.append("</div>");
		State.Photo avatar = st.photo(m.photo);
		StringBuilder photos = new StringBuilder(photo(s, m.photo, avatar == null ? 0 : avatar.album, "50x50"));
		for (State.Album al : st.albumsOf(m.name))
			for (State.Photo p : st.photosIn(al.id)) if (p.id != m.photo) photos.append(photo(s, p.id, al.id, "50x50"));
		StringBuilder info = new StringBuilder();
		for (int i = 0; i < Common.ABOUT.length; i++)
			if (!m.text(Common.ABOUT[i]).isEmpty()) info.append("<div><i></i>" + TITLES[i] + "</div>" + tag("div", Notes.links(text(m.text(Common.ABOUT[i])))));
		String top = div("profileBox", "<b></b><i></i>" + esc(m.name) + ", " + m.age + " y.o." + span(m.female() ? "female" : "male", ""))
				+ tag("div", (m.city.isEmpty() ? "" : a("country/" + m.country + "?city=" + m.city, esc(m.city)) + ", ") + a("country/" + m.country, country))
				+ photo(s, m.photo, avatar == null ? 0 : avatar.album, "180x180").replace("<a ", "<a class=\"profPhotoLink\" ")
				+ div("profOnlineStatus", span("", m.online ? "Online now" : "Last active " + State.ago(m.lastLogin)))
				+ (m.status == null || m.status.isEmpty() ? "" : tag("div", esc(m.status) + span("", "- " + State.ago(m.statusTime)), "id", "prStatMsgBody"))
				+ tag("p", esc(m.joined));
		String lfor = "";
		for (String f : m.lfor) lfor += (lfor.isEmpty() ? "" : ", ") + LFOR[Arrays.asList(LFOR_KEYS).indexOf(f)];
		String uid = m.uid;
		StringBuilder modules = new StringBuilder(module("albums.php?uid=" + uid, "Albums (" + st.albumsOf(m.name).size() + ")"));
		modules.append(module("friends.php?uid=" + uid, "Friends (" + st.friendsOf(m.name).size() + ")"));
		if (!own) {
			int mutual = State.where(st.friendsOf(m.name), f -> st.friends(f.name, me.name)).size();
			modules.append("<div><h3>" + a("friends.php?uid=" + uid + "&todo=mutual", "x") + span("", "Mutual friends (" + mutual + ")") + "</h3></div>");
		}
		modules.append(module("notes.php?uid=" + uid, "Notes (" + st.notesOf(m.name).size() + ")"));
		String actions = own ? "" : tag("div", a("#", st.bookmarked(me.name, m.name) ? "Unbookmark" : "Bookmark")
				+ a("#", st.friends(me.name, m.name) ? "Unfriend" : "Add Friend") + a("#", st.blocked(me.name, m.name) ? "Unblock" : "Block"),
				"id", "prof-action-links");
		return hidden("owner_u", m.name) + tag("div", langs.toString()) + (lfor.isEmpty() ? "" : div("lfor", esc(lfor)))
				+ tag("div", tag("div", "", "id", "profHead") + tag("div", top, "id", "profBodyTop") + tag("div", info.toString(), "id", "profInfo"),
						"id", "profWrap")
				+ (avatar == null && st.albumsOf(m.name).isEmpty() ? "" : tag("div", photos.toString(), "id", "profPhotos")) + div("profModules", modules.toString())
				+ (own ? "" : a("pm.php?action=send&uid=" + uid, "Send message")) + actions
				+ textarea("wall_textarea", "message", "") + "<a href=\"#\" onclick=\"r('/report.php?todo=user&uid=" + uid + "')\">Report</a>";
	}

	static final String[] LFOR_KEYS = { "lfor_email", "lfor_snail", "lfor_langex", "lfor_friend", "lfor_flirt", "lfor_relation" };
	static final String[] LFOR = { "Email pen pals", "Snail mail", "Language exchange", "Friendship", "Flirting", "Relationship" };

	static String lang(Site s, State.Lang l) {
		return a("lang.php?l=" + l.code.toLowerCase(), span("", img(s.flagUrl(l.code)) + new Locale(l.code.toLowerCase()).getDisplayLanguage(Locale.ENGLISH))
				+ img(s.base() + "/images/lang_bars/" + l.level + ".png"));
	}

	static String photo(Site s, int id, int album, String size) {
		return a("photo.php?pid=" + id + (album == 0 ? "" : "&aid=" + album), img(s.photoUrl(id, size)));
	}

	static String module(String href, String label) { return "<div><h3>" + a(href, label) + "</h3></div>"; }
}
