// Stand-in for the pen-pal web site, written for this project's tests and start command:
// the background update poll, POST /async/online_update.php?callback=&ts=N. Without a session the
// answer is short (the app then signs in again); with one it is "(" + JSON + ")": the badge counters,
// the ts to poll from next (now, in ms), and msgs, the new items since ts, oldest first (type 1 a
// message to the member, type 2 a post on the member's wall, type 3 a friend request to the member).
package standin;

import java.util.Map;
import java.util.TreeMap;

class Online implements Site.Pages {
	public void register(final Site s) {
		s.on("/async/online_update.php", r -> {
			if (r.me == null) return Response.text("()");
			String me = r.me.name, ts = r.query.first("ts");
			long since = ts == null || ts.isEmpty() ? 0 : Long.parseLong(ts);
			Map<Long, String> msgs = new TreeMap<>(); // by time, then id: oldest first
			for (State.MsgThread t : s.state.threadsOf(me))
				for (State.Message m : s.state.messagesIn(t.id))
					if (!m.read && !m.from.equals(me) && m.time >= since)
						msgs.put(m.time * 1000 + m.id % 1000, msg(s, 1, m.from, "pm.php?thread_id=" + t.id, "New message from " + m.from, m.text, m.time)
								+ ",\"thread_id\":" + Html.json(String.valueOf(t.id)) + "}");
			for (State.FriendRequest q : s.state.requestsTo(me))
				if (q.time >= since)
					msgs.put(q.time * 1000 + q.id % 1000, msg(s, 3, q.from, "/app/friends", "New friend request from " + q.from, q.from + " wants to be your friend.", q.time) + "}");
			for (State.WallPost w : s.state.wallOf(me))
				if (w.isNew && !w.author.equals(me) && w.time >= since)
					msgs.put(w.time * 1000 + w.id % 1000, msg(s, 2, w.author, "/" + me + "?wall", "New wall post from " + w.author, w.text, w.time) + "}");
			return Response.text("({\"pmNewCnt\":" + cnt(s.state.newMessages(me)) + ",\"wpNewCnt\":" + cnt(s.state.newWallPosts(me))
					+ ",\"frNewCnt\":" + cnt(s.state.newFriends(me)) + ",\"phNewCnt\":" + cnt(s.state.newPhotoComments(me))
					+ ",\"ncNewCnt\":" + cnt(s.state.newNoteComments(me)) + ",\"ts\":" + State.now()
					+ ",\"msgs\":[" + String.join(",", msgs.values()) + "]})");
		});
	}

	/** "(+2)", or "" when there is nothing new, as a JSON string */
	private static String cnt(int n) { return Html.json(n > 0 ? "(+" + n + ")" : ""); }


	/** one item of msgs, left open for more keys; title and text are HTML */
	private static String msg(Site s, int type, String from, String url, String title, String text, long time) {
		State.Member m = s.state.member(from);
		return "{\"type\":" + type + ",\"username\":" + Html.json(m.name) + ",\"img_url\":" + Html.json(s.photoUrl(m.photo, "50x50")) + ",\"url\":" + Html.json(url)
				+ ",\"title\":" + Html.json(Html.esc(title)) + ",\"text\":" + Html.json(Html.text(text)) + ",\"ts\":" + time;
	}
}
