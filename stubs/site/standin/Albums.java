// Stand-in for the pen-pal web site, written for this project's tests and start command:
// albums and photos. albums.php: a member's albums (GET ?uid=, empty = own), a new album (POST todo=new)
// and the photo upload (multipart POST, sent to the uploads host); album.php?aid=N: the photo grid;
// photo.php: a photo with its comments (GET), a new comment (POST todo=post_comment), a deleted one
// (GET todo=del_cmt&cid=N). A page the member may not see answers a msg_warn notice.
package standin;

import static standin.Html.*;

import java.util.List;

class Albums implements Site.Pages {
	/**
	 * Labels indexed by viewAcl; album creation below clamps view_acl to 0..2, so ACL[al.viewAcl]
	 * stays in range for albums made there.
	 */
	static final String[] ACL = { "Everyone", "Friends", "Only me" };

	public void register(final Site s) {
		final State st = s.state;
		s.on("/albums.php", r -> {
			if (r.me == null) return s.loggedOut();
			if (r.contentType != null && r.contentType.toLowerCase().startsWith("multipart/")) {
				State.Album al = st.album(num(r.form.first("aid")));
				if (al == null || !al.owner.equals(r.me.name)) return warn("You cannot upload to this album.");
				for (Request.Part f : r.files) {
					// Empty file parts are skipped; the bytes of the rest are not stored, and each
					// only adds a Photo record with a new id, an empty description and the current
					// time.
					if (f.data.length == 0) continue;
					State.Photo p = new State.Photo();
					p.id = st.nextId();
					p.album = al.id;
					p.description = "";
					p.time = State.now();
					st.photos.add(p);
				}
				return Response.html(page("Upload", "<p>Done.</p>"));
			}
			if (r.isPost()) {
				String title = r.form.first("alb_title");
				if (!"new".equals(r.form.first("todo")) || title == null || title.trim().isEmpty()) return warn("Please name the album.");
				State.Album al = new State.Album();
				al.id = st.nextId();
				al.owner = r.me.name;
				al.name = title;
				al.description = r.form.first("alb_desc") == null ? "" : r.form.first("alb_desc");
				// num turns a missing or non-numeric value into -1, so view_acl clamps to 0
				// (Everyone) and comment_acl to 1; view_acl=7 gives 2. photo.php reads comment_acl
				// 1 as anyone, 2 as friends and anything else as the owner alone.
				al.viewAcl = Math.max(0, Math.min(2, num(r.form.first("view_acl"))));
				al.commentAcl = Math.max(1, Math.min(3, num(r.form.first("comment_acl"))));
				st.albums.add(al);
				// The answer is the upload form for the next step: a multipart POST back to
				// albums.php that carries the new album's aid.
				return Response.html(page("Upload photos", tag("form", hidden("todo", "upload") + hidden("aid", "" + al.id) + hidden("file_slots", "1"),
						"action", "albums.php", "method", "post", "enctype", "multipart/form-data")));
			}
			String uid = r.query.first("uid");
			// A missing or empty uid shows the viewer's own albums; an unknown uid gives the "No
			// such member" notice.
			State.Member owner = uid == null || uid.isEmpty() ? r.me : st.byUid(uid);
			if (owner == null) return warn("No such member.");
			StringBuilder b = new StringBuilder(div("page-title-wrap", a("/" + owner.name, esc(owner.name) + "'s albums")));
			for (State.Album al : st.albumsOf(owner.name)) {
				if (!sees(st, r.me, al)) continue;
				List<State.Photo> ps = st.photosIn(al.id);
				String href = "album.php?aid=" + al.id + "&uid=" + owner.uid;
				int fresh = 0;
				StringBuilder more = new StringBuilder();
				for (State.Photo p : ps) {
					// The first photo is the cover at the top of the box, so only the others go
					// into the thumbnail strip; the comparison is by reference.
					if (p != ps.get(0)) more.append(img(s.photoUrl(p.id, "100x100")));
					// New comments are counted only when the viewer owns the albums, and only
					// those written by others.
					for (State.Comment c : st.commentsOnPhoto(p.id)) if (c.isNew && owner == r.me && !c.author.equals(r.me.name)) fresh++;
				}
				String first = ps.isEmpty() ? s.base() + "/images/no_photo.png" : s.photoUrl(ps.get(0).id, "100x100");
				b.append(div("editAlbumBox", a(href, img(first))
						+ tag("div", tag("div", tag("div", a(href, esc(al.name)))
								+ tag("div", ps.size() + " photos | " + ACL[al.viewAcl] + (fresh > 0 ? tag("span", fresh + " new comments") : ""))
								+ tag("div", esc(al.description))))
						+ div("albThumbPrev", more.toString())));
			}
			return Response.html(page("Albums", b.toString()));
		});
		s.on("/album.php", r -> {
			if (r.me == null) return s.loggedOut();
			State.Album al = st.album(num(r.query.first("aid")));
			if (al == null || !sees(st, r.me, al)) return warn("This album is not available.");
			State.Member owner = st.member(al.owner);
			StringBuilder b = new StringBuilder(tag("div", tag("div", "") + tag("div", tag("h1", tag("span", esc(al.name))))));
			for (State.Photo p : st.photosIn(al.id)) {
				int n = st.commentsOnPhoto(p.id).size();
				b.append(div("albThumb", a("photo.php?pid=" + p.id + "&aid=" + al.id + "&uid=" + owner.uid,
						img(s.photoUrl(p.id, "100x100")) + (n > 0 ? tag("span", tag("span", "" + n)) : ""))));
			}
			return Response.html(page(al.name, tag("a", img(s.photoUrl(owner.photo, "50x50")), "class", "headThumb", "href", "/" + owner.name)
					+ tag("div", b.toString(), "id", "album")));
		});
		s.on("/photo.php", r -> {
			if (r.me == null) return s.loggedOut();
			State.Photo p = st.photo(num(r.param("pid")));
			State.Album al = p == null ? null : st.album(p.album);
			if (al == null || !sees(st, r.me, al)) return warn("This photo is not available.");
			State.Member owner = st.member(al.owner);
			// && binds tighter than ||: the owner may always comment, anyone may under commentAcl
			// 1, friends of the owner may under 2, and under 3 only the owner may.
			boolean own = owner == r.me, may = own || al.commentAcl == 1 || al.commentAcl == 2 && st.friends(owner.name, r.me.name);
			String todo = r.param("todo"), msg = r.form.first("msg");
			if (r.isPost() && "post_comment".equals(todo) && may && msg != null && !msg.trim().isEmpty()) {
				State.Comment c = new State.Comment();
				c.id = st.nextId();
				c.target = p.id;
				c.author = r.me.name;
				c.text = msg;
				c.time = State.now();
				c.isNew = !own;
				st.photoComments.add(c);
			} else if ("del_cmt".equals(todo)) {
				int cid = num(r.query.first("cid"));
				st.photoComments.removeIf(c -> c.id == cid && c.target == p.id && (own || c.author.equals(r.me.name)));
			}
			StringBuilder b = new StringBuilder(tag("div", text(p.description), "id", "phDesc"));
			for (State.Comment c : st.commentsOnPhoto(p.id)) {
				State.Member m = st.member(c.author);
				// Opening the photo as owner marks its comments read, which lowers the
				// new-comments count on the album list.
				if (own) c.isNew = false;
				// The Delete link follows the same rule as the removal above: the album's owner or
				// the comment's author.
				String del = own || m == r.me ? tag("div", a("photo.php?pid=" + p.id + "&todo=del_cmt&cid=" + c.id + "&aid=" + al.id, "Delete")) : "";
				b.append(div("cmt", a(m.name, img(s.photoUrl(m.photo, "50x50"))) + tag("div",
						tag("div", nameLink(m) + ", " + m.age
								+ img(s.flagUrl(m.country)) + tag("span", State.ago(c.time)))
						+ tag("div", text(c.text)) + del)));
			}
			if (may) b.append(tag("form", hidden("todo", "post_comment") + "<input type=\"hidden\" id=\"cmtFormpid\" name=\"pid\" value=\"" + p.id + "\">"
					+ hidden("uid", owner.uid) + hidden("aid", "" + al.id) + textarea("msg", "msg", ""), "id", "cmtForm", "action", "photo.php", "method", "post"));
			return Response.html(page("Photo", b.toString()));
		});
	}

	/** the owner sees all; friends see view_acl 0 and 1; others 0 */
	static boolean sees(State st, State.Member me, State.Album al) {
		return al.owner.equals(me.name) || al.viewAcl == 0 || al.viewAcl == 1 && st.friends(al.owner, me.name);
	}

	static Response warn(String text) { return Response.html(page("Notice", div("msg_warn", esc(text)))); }

	/**
	 * Integer.parseInt throws NumberFormatException on null or on text such as abc, so both give
	 * -1, which callers use as an id or clamp.
	 */
	static int num(String v) {
		try {
			return Integer.parseInt(v);
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
