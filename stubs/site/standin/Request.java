// Stand-in for the pen-pal web site, written for this project's tests and start command:
// one request as the page handlers see it.
package standin;

import com.sun.net.httpserver.Headers;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Request {
	/** names to values, in order; repeated names (langs[], sex[]) keep all values */
	public static class Multi {
		public final Map<String, List<String>> map = new LinkedHashMap<>();
		public String first(String name) { List<String> l = map.get(name); return l == null || l.isEmpty() ? null : l.get(0); }
		public List<String> all(String name) { List<String> l = map.get(name); return l == null ? new ArrayList<String>() : l; }
		public boolean has(String name) { return map.containsKey(name); }
		public void add(String name, String value) { map.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }
		public String toString() { return map.toString(); }
		static Multi parse(String s) {
			Multi m = new Multi();
			if (s != null) for (String kv : s.split("&")) {
				if (kv.isEmpty()) continue;
				int i = kv.indexOf('=');
				m.add(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
			return m;
		}
		private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
	}
	/** a file part of a multipart body */
	public static class Part { public String name, filename, contentType; public byte[] data; }

	public final Site site;
	public final State st;
	public String method, path, contentType, sid;
	public Multi query, form = new Multi();
	public byte[] body;
	public Headers headers;
	/** multipart: the file parts (text parts are in form) */
	public List<Part> files = new ArrayList<>();
	/** the signed-in member of this session, or null */
	public State.Member me;

	Request(Site site, String method, String path, String rawQuery, Headers headers, byte[] body) {
		this.site = site; this.st = site.state; this.method = method; this.path = path; this.headers = headers; this.body = body;
		query = Multi.parse(rawQuery);
		contentType = headers.getFirst("Content-Type");
		String ct = contentType == null ? "" : contentType.toLowerCase();
		if (ct.startsWith("multipart/")) parseMultipart();
		else if (method.equals("POST")) form = Multi.parse(new String(body, StandardCharsets.UTF_8));
		String cookies = headers.getFirst("Cookie");
		if (cookies != null) for (String c : cookies.split(";")) {
			c = c.trim();
			if (c.startsWith("interpals_sessid=")) sid = c.substring(17);
		}
	}

	public boolean isPost() { return method.equals("POST"); }
	/** form field, else query parameter, else null */
	public String param(String name) { String v = form.first(name); return v != null ? v : query.first(name); }
	public String header(String name) { return headers.getFirst(name); }

	private void parseMultipart() {
		int b = contentType.indexOf("boundary=");
		if (b < 0) return;
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		int at = all.indexOf(boundary);
		while (at >= 0) {
			int start = at + boundary.length();
			if (all.startsWith("--", start)) break;
			int next = all.indexOf("\r\n" + boundary, start);
			if (next < 0) break;
			String chunk = all.substring(start + 2, next);
			int h = chunk.indexOf("\r\n\r\n");
			if (h >= 0) {
				String head = chunk.substring(0, h), data = chunk.substring(h + 4);
				String name = headerParam(head, "name"), file = headerParam(head, "filename");
				if (file == null) form.add(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				else {
					Part p = new Part();
					p.name = name; p.filename = file; p.data = data.getBytes(StandardCharsets.ISO_8859_1);
					for (String l : head.split("\r\n")) if (l.toLowerCase().startsWith("content-type:")) p.contentType = l.substring(13).trim();
					files.add(p);
				}
			}
			at = next + 2;
		}
	}

	private static String headerParam(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}
}
