// Stand-in for the pen-pal web site, written for this project's tests and start command:
// friends lists (app/friends, /online, ?uid=N without delete links, &todo=mutual), accepting and ignoring requests,
// bookmarks (app/bookmarks), member search (POST app/search) and the saved search (search.php).
package standin;

import static standin.Html.*;

import java.util.*;

class People implements Site.Pages {
	/** results per search page: small, so the few seed members page */
	static final int PAGE = 3;
	static final String[] BOXES = { "sex[]", "MALE", "sex[]", "FEMALE", "photo", "true", "online", "true", "continents[]", "AF",
			"continents[]", "AS", "continents[]", "EU", "continents[]", "NA", "continents[]", "OC", "continents[]", "SA",
			"lfor[]", "lfor_email", "lfor[]", "lfor_snail", "lfor[]", "lfor_langex", "lfor[]", "lfor_friend", "lfor[]", "lfor_flirt",
			"lfor[]", "lfor_relation" };

	public void register(final Site s) {
		final State st = s.state;
		// member name -> the last search posted (todo=search); others get the default
		final Map<String, Request.Multi> saved = new HashMap<>();
		s.on("/app/friends*", r -> {
			if (r.me == null) return s.loggedOut();
			String me = r.me.name, id = r.param("req_id");
			if (r.isPost() && id != null) {
				State.FriendRequest q = State.first(st.requests, x -> String.valueOf(x.id).equals(id) && x.to.equals(me));
				if (q != null && r.path.endsWith("/accept")) {
					State.Friendship f = new State.Friendship();
					f.a = q.from;
					f.b = me;
					f.time = State.now();
					st.friendships.add(f);
				}
				st.requests.remove(q);
			}
			State.Member of = r.query.has("uid") ? st.byUid(r.query.first("uid")) : r.me;
			if (of == null) return Response.html(page("Error", "<p>No such member.</p>"));
			boolean online = r.path.endsWith("/online"), mutual = "mutual".equals(r.query.first("todo"));
			StringBuilder b = new StringBuilder();
			if (of == r.me && !online && !mutual) for (State.FriendRequest q : st.requestsTo(me)) {
				State.Member m = st.member(q.from);
				b.append(div("friendReqBox", friendInfo(s, m) + a("friends.php?todo=delete&friend=" + m.uid, hidden("req_id", "" + q.id))));
			}
			for (State.Member m : st.friendsOf(of.name))
				if ((!online || m.online) && (!mutual || st.friends(me, m.name)))
					b.append(div("friendBox", friendInfo(s, m) + (of == r.me ? a("friends.php?todo=delete&friend=" + m.uid, "Delete") : "")));
			return Response.html(page("Friends", b.toString()));
		});
		s.on("/app/bookmarks", r -> {
			if (r.me == null) return s.loggedOut();
			StringBuilder b = new StringBuilder();
			for (State.Mark k : st.bookmarks) {
				State.Member m = st.member(k.member);
				if (!k.owner.equals(r.me.name) || m == null) continue;
				b.append(div("bmProfBox", tag("div", a(m.name, img(s.photoUrl(m.photo, "50x50"))) + tag("div", m.age + nameLink(m)
						+ span("", a("country/" + m.country, img("/flags/16/" + m.country + ".png")) + esc(m.city)) + onlineIcon(m)))
						+ a("bookmarks.php?todo=delete&mark_id=" + m.uid, "Remove")));
			}
			return Response.html(page("Bookmarks", b.toString()));
		});
		s.on("/app/search", r -> {
			if (r.me == null) return s.loggedOut();
			Request.Multi f = r.form;
			boolean search = "search".equals(f.first("todo")); // without it the page lists nobody
			if (search && f.has("age1")) saved.put(r.me.name, f); // a search from the form (it always sends ages) is kept
			List<State.Member> found = State.where(st.members, m -> search && m != r.me && matches(m, f));
			String sort = f.has("sort") ? f.first("sort") : "last_login";
			found.sort(Comparator.comparingLong((State.Member m) -> sort.equals("id") ? Long.parseLong(m.uid)
					: sort.equals("modified") ? m.statusTime : m.lastLogin).reversed());
			int offset = f.has("offset") ? Integer.parseInt(f.first("offset")) : 0;
			StringBuilder b = new StringBuilder(div("boxText", "Found " + found.size()));
			for (State.Member m : found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size())))
				b.append(div("sResInner", tag("a", "", "name", m.uid)
						+ tag("div", a(m.name, img(s.photoUrl(m.photo, "100x100"))) + tag("div", m.online ? span("online", "Online now")
								: span("offline", "Last login " + State.ago(m.lastLogin))) + tag("div", esc(m.joined)))
						+ tag("div", tag("div", nameLink(m)) + ", " + m.age + "<span></span><span></span>" + img(s.flagUrl(m.country))
								+ tag("a", esc(m.city)) + tag("a", esc(new Locale("", m.country).getDisplayCountry(Locale.US))))
						+ div("sResTxtField", text(m.text("description")))));
			return Response.html(page("Search", b.toString()));
		});
		s.on("/search.php", r -> {
			if (r.me == null) return s.loggedOut();
			Request.Multi f = saved.get(r.me.name);
			if (f == null) f = Request.Multi.parse("age1=18&age2=35&continents[]=EU&languages[]=FR&lfor[]=lfor_langex&sort=last_login");
			StringBuilder b = new StringBuilder(select("age1", f.first("age1"), 13, 109) + select("age2", f.first("age2"), 13, 109));
			for (String c : f.all("countries[]")) if (!c.equals("---")) b.append(select("countries[]", c));
			for (String l : f.all("languages[]")) b.append(select("languages[]", l));
			b.append(select("sort", f.first("sort"), "modified", "id", "last_login"));
			for (int i = 0; i < BOXES.length; i += 2)
				b.append("<input type=\"checkbox\" name=\"" + BOXES[i] + "\" value=\"" + BOXES[i + 1] + "\""
						+ (f.all(BOXES[i]).contains(BOXES[i + 1]) ? " checked" : "") + ">");
			b.append(input("text", "keywords", f.first("keywords"))).append(input("text", "username", f.first("username")));
			return Response.html(page("Search", tag("form", tag("div", b.toString(), "id", "sCFields"), "method", "post")));
		});
	}

	/** the posted search fields a member passes; absent fields do not filter */
	private static boolean matches(State.Member m, Request.Multi f) {
		List<String> countries = new ArrayList<>(f.all("countries[]")), langs = new ArrayList<>();
		countries.remove("---");
		for (State.Lang l : m.speaks) langs.add(l.code);
		String kw = f.first("keywords"), user = f.first("username"), all = m.city + " " + m.status + " " + m.texts.values();
		return (!f.has("age1") || m.age >= Integer.parseInt(f.first("age1"))) && (!f.has("age2") || m.age <= Integer.parseInt(f.first("age2")))
				&& (!f.has("sex[]") || f.all("sex[]").contains(m.sex)) && (!f.has("photo") || m.photo > 0) && (!f.has("online") || m.online)
				&& (!f.has("continents[]") || f.all("continents[]").contains(m.continent))
				&& (countries.isEmpty() || countries.contains(m.country))
				&& (!f.has("languages[]") || !Collections.disjoint(f.all("languages[]"), langs))
				&& (!f.has("lfor[]") || !Collections.disjoint(f.all("lfor[]"), m.lfor))
				&& (kw == null || all.toLowerCase().contains(kw.toLowerCase()))
				&& (user == null || m.name.toLowerCase().contains(user.toLowerCase()));
	}

	/** photo link and info block of a friends row: age, online icon, name link, flag and city */
	private static String friendInfo(Site s, State.Member m) {
		return tag("div", a(m.name, img(s.photoUrl(m.photo, "50x50"))) + tag("div", m.age + onlineIcon(m) + nameLink(m)
				+ span("", a("country/" + m.country, img(s.flagUrl(m.country))) + esc(m.city))));
	}

	private static String onlineIcon(State.Member m) { return img("/images/icons/" + (m.online ? "online" : "offline") + ".png"); }

	/** a select with the given options, the one equal to value selected */
	private static String select(String name, String value, String... options) {
		StringBuilder b = new StringBuilder();
		for (String o : options.length == 0 ? new String[] { value } : options)
			b.append("<option value=\"" + esc(o) + "\"" + (o.equals(value) ? " selected" : "") + ">" + esc(o) + "</option>");
		return tag("select", b.toString(), "name", name);
	}

	private static String select(String name, String value, int from, int to) {
		String[] o = new String[to - from + 1];
		for (int i = from; i <= to; i++) o[i - from] = String.valueOf(i);
		return select(name, value, o);
	}
}
