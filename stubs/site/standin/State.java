// Stand-in for the pen-pal web site, written for this project's tests and start command:
// the site's whole in-memory state, loaded from seed.txt (see the comments there for the format).
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;

public class State {
	public static class Lang { public String code; public int level; }
	public static class Member {
		public String name, uid, password, sex, city, country, continent, status, joined;
		public int age, photo;
		public boolean online;
		public long lastLogin, statusTime;
		public Map<String, String> texts = new LinkedHashMap<>(); // description requests hobbies music books movies tv quotes
		public List<Lang> speaks = new ArrayList<>(), learns = new ArrayList<>();
		public List<String> lfor = new ArrayList<>(); // lfor_email, lfor_langex, ...
		public boolean female() { return "FEMALE".equals(sex); }
		public String text(String key) { String t = texts.get(key); return t == null ? "" : t; }
	}
	public static class Friendship { public String a, b; public long time; }
	public static class FriendRequest { public int id; public String from, to; public long time; }
	/** bookmark or block: owner marked member */
	public static class Mark { public String owner, member; }
	public static class MsgThread { public int id; public String a, b; public String other(String me) { return me.equals(a) ? b : a; } }
	public static class Message { public int id, thread; public String from, text; public long time; public boolean read; }
	public static class WallPost { public int id; public String owner, author, text; public long time; public boolean isNew; }
	public static class Album { public int id, viewAcl, commentAcl; public String owner, name, description; }
	public static class Photo { public int id, album; public String description; public long time; }
	/** a comment on a photo (target = photo id) or on a note (target = note id) */
	public static class Comment { public int id, target; public String author, text; public long time; public boolean isNew; }
	public static class Note { public int id, viewAcl, commentAcl; public String owner, title, body; public long time; }
	public static class View { public String viewer, viewed; public long time; }

	public final List<Member> members = new ArrayList<>();
	public final List<Friendship> friendships = new ArrayList<>();
	public final List<FriendRequest> requests = new ArrayList<>();
	public final List<Mark> bookmarks = new ArrayList<>(), blocks = new ArrayList<>();
	public final List<MsgThread> threads = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<WallPost> wall = new ArrayList<>();
	public final List<Album> albums = new ArrayList<>();
	public final List<Photo> photos = new ArrayList<>();
	public final List<Comment> photoComments = new ArrayList<>(), noteComments = new ArrayList<>();
	public final List<Note> notes = new ArrayList<>();
	public final List<View> views = new ArrayList<>();
	/** members whose birthday is today */
	public final Set<String> birthdays = new HashSet<>();
	/** session id -> member name */
	public final Map<String, String> sessions = new HashMap<>();
	private int lastId = 1000;

	public int nextId() { return ++lastId; }
	public static long now() { return System.currentTimeMillis(); }

	/** "just now", "1 minute ago", "5 hours ago", "3 days ago" */
	public static String ago(long time) {
		long m = Math.max(0, now() - time) / 60000;
		if (m < 1) return "just now";
		if (m < 60) return m + (m == 1 ? " minute ago" : " minutes ago");
		long h = m / 60;
		if (h < 24) return h + (h == 1 ? " hour ago" : " hours ago");
		long d = h / 24;
		return d + (d == 1 ? " day ago" : " days ago");
	}

	public static <T> List<T> where(List<T> list, Predicate<T> p) {
		List<T> out = new ArrayList<>();
		for (T t : list) if (p.test(t)) out.add(t);
		return out;
	}
	public static <T> T first(List<T> list, Predicate<T> p) {
		for (T t : list) if (p.test(t)) return t;
		return null;
	}

	// ---- look-ups ----
	public Member member(String name) { return name == null ? null : first(members, m -> m.name.equalsIgnoreCase(name)); }
	public Member byUid(String uid) { return first(members, m -> m.uid.equals(uid)); }
	public boolean friends(String a, String b) { return first(friendships, f -> f.a.equals(a) && f.b.equals(b) || f.a.equals(b) && f.b.equals(a)) != null; }
	public List<Member> friendsOf(String name) { return where(members, m -> friends(name, m.name)); }
	public List<FriendRequest> requestsTo(String name) { return where(requests, r -> r.to.equals(name)); }
	public boolean bookmarked(String owner, String member) { return first(bookmarks, b -> b.owner.equals(owner) && b.member.equals(member)) != null; }
	public boolean blocked(String owner, String member) { return first(blocks, b -> b.owner.equals(owner) && b.member.equals(member)) != null; }
	public MsgThread thread(int id) { return first(threads, t -> t.id == id); }
	public MsgThread threadBetween(String a, String b) { return first(threads, t -> t.a.equals(a) && t.b.equals(b) || t.a.equals(b) && t.b.equals(a)); }
	public List<MsgThread> threadsOf(String name) { return where(threads, t -> t.a.equals(name) || t.b.equals(name)); }
	/** oldest first */
	public List<Message> messagesIn(int thread) { return where(messages, m -> m.thread == thread); }
	/** newest first */
	public List<WallPost> wallOf(String owner) { List<WallPost> l = where(wall, w -> w.owner.equals(owner)); l.sort((x, y) -> Long.compare(y.time, x.time)); return l; }
	public Album album(int id) { return first(albums, a -> a.id == id); }
	public List<Album> albumsOf(String owner) { return where(albums, a -> a.owner.equals(owner)); }
	public Photo photo(int id) { return first(photos, p -> p.id == id); }
	public List<Photo> photosIn(int album) { return where(photos, p -> p.album == album); }
	public List<Comment> commentsOnPhoto(int photo) { return where(photoComments, c -> c.target == photo); }
	public Note note(int id) { return first(notes, n -> n.id == id); }
	public List<Note> notesOf(String owner) { return where(notes, n -> n.owner.equals(owner)); }
	public List<Comment> commentsOnNote(int note) { return where(noteComments, c -> c.target == note); }
	/** newest first */
	public List<View> viewsOf(String name) { List<View> l = where(views, v -> v.viewed.equals(name)); l.sort((x, y) -> Long.compare(y.time, x.time)); return l; }

	// ---- badge counters ----
	public int newMessages(String me) { int n = 0; for (MsgThread t : threadsOf(me)) for (Message m : messagesIn(t.id)) if (!m.read && !m.from.equals(me)) n++; return n; }
	public int newWallPosts(String me) { return where(wall, w -> w.isNew && w.owner.equals(me) && !w.author.equals(me)).size(); }
	public int newFriends(String me) { return requestsTo(me).size(); }
	public int newPhotoComments(String me) { return where(photoComments, c -> { Photo p = photo(c.target); Album a = p == null ? null : album(p.album); return c.isNew && a != null && a.owner.equals(me) && !c.author.equals(me); }).size(); }
	public int newNoteComments(String me) { return where(noteComments, c -> { Note n = note(c.target); return c.isNew && n != null && n.owner.equals(me) && !c.author.equals(me); }).size(); }

	// ---- sessions ----
	/** right name (any case) and password: a new session id; else null */
	public String login(String name, String password) {
		Member m = member(name);
		if (m == null || !m.password.equals(password)) return null;
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, m.name);
		m.online = true;
		m.lastLogin = now();
		return sid;
	}
	public Member session(String sid) { return sid == null ? null : member(sessions.get(sid)); }
	public void logout(String sid) { sessions.remove(sid); }

	// ---- seed ----
	public static State load() {
		try (InputStream in = open()) {
			State s = new State();
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				s.seed(line.split("\\|", -1));
			}
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static InputStream open() throws IOException {
		InputStream in = State.class.getResourceAsStream("/standin/seed.txt");
		return in != null ? in : new FileInputStream("stubs/site/standin/seed.txt");
	}

	private static long ago(String minutes) { return now() - Long.parseLong(minutes) * 60000L; }
	private int id(String s) { int i = Integer.parseInt(s); lastId = Math.max(lastId, i); return i; }
	/** the fields from index i on, joined back (texts may hold '|') */
	private static String rest(String[] f, int i) { return String.join("|", Arrays.copyOfRange(f, i, f.length)).replace("\\n", "\n"); }

	private void seed(String[] f) {
		switch (f[0]) {
		case "member": {
			Member m = new Member();
			m.name = f[1]; m.uid = f[2]; m.password = f[3]; m.sex = f[4]; m.age = Integer.parseInt(f[5]);
			m.city = f[6]; m.country = f[7]; m.continent = f[8]; m.photo = Integer.parseInt(f[9]);
			m.online = f[10].equals("1"); m.lastLogin = ago(f[11]); m.statusTime = ago(f[12]);
			m.joined = f[13]; m.status = rest(f, 14);
			members.add(m);
			break;
		}
		case "about": member(f[1]).texts.put(f[2], rest(f, 3)); break;
		case "lang": {
			Lang l = new Lang(); l.code = f[3]; l.level = Integer.parseInt(f[4]);
			(f[2].equals("speaks") ? member(f[1]).speaks : member(f[1]).learns).add(l);
			break;
		}
		case "lfor": member(f[1]).lfor.addAll(Arrays.asList(f[2].split(","))); break;
		case "friend": { Friendship x = new Friendship(); x.a = f[1]; x.b = f[2]; x.time = ago(f[3]); friendships.add(x); break; }
		case "request": { FriendRequest x = new FriendRequest(); x.id = id(f[1]); x.from = f[2]; x.to = f[3]; x.time = ago(f[4]); requests.add(x); break; }
		case "bookmark": case "block": { Mark x = new Mark(); x.owner = f[1]; x.member = f[2]; (f[0].equals("block") ? blocks : bookmarks).add(x); break; }
		case "thread": { MsgThread x = new MsgThread(); x.id = id(f[1]); x.a = f[2]; x.b = f[3]; threads.add(x); break; }
		case "msg": {
			Message x = new Message(); x.id = id(f[1]); x.thread = Integer.parseInt(f[2]); x.from = f[3];
			x.time = ago(f[4]); x.read = f[5].equals("1"); x.text = rest(f, 6); messages.add(x);
			break;
		}
		case "wall": {
			WallPost x = new WallPost(); x.id = id(f[1]); x.owner = f[2]; x.author = f[3];
			x.time = ago(f[4]); x.isNew = f[5].equals("1"); x.text = rest(f, 6); wall.add(x);
			break;
		}
		case "album": {
			Album x = new Album(); x.id = id(f[1]); x.owner = f[2]; x.viewAcl = Integer.parseInt(f[3]);
			x.commentAcl = Integer.parseInt(f[4]); x.name = f[5]; x.description = rest(f, 6); albums.add(x);
			break;
		}
		case "photo": { Photo x = new Photo(); x.id = id(f[1]); x.album = Integer.parseInt(f[2]); x.time = ago(f[3]); x.description = rest(f, 4); photos.add(x); break; }
		case "pcomment": case "ncomment": {
			Comment x = new Comment(); x.id = id(f[1]); x.target = Integer.parseInt(f[2]); x.author = f[3];
			x.time = ago(f[4]); x.isNew = f[5].equals("1"); x.text = rest(f, 6);
			(f[0].equals("pcomment") ? photoComments : noteComments).add(x);
			break;
		}
		case "note": {
			Note x = new Note(); x.id = id(f[1]); x.owner = f[2]; x.viewAcl = Integer.parseInt(f[3]);
			x.commentAcl = Integer.parseInt(f[4]); x.time = ago(f[5]); x.title = f[6]; x.body = rest(f, 7); notes.add(x);
			break;
		}
		case "birthday": birthdays.add(f[1]); break;
		case "view": { View x = new View(); x.viewer = f[1]; x.viewed = f[2]; x.time = ago(f[3]); views.add(x); break; }
		default: throw new IllegalArgumentException("seed: unknown kind " + f[0]);
		}
	}
}
