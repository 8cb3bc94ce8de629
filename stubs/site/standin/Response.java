// Stand-in for the pen-pal web site, written for this project's tests and start command:
// what a page handler answers.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.*;

public class Response {
	public int status = 200;
	public String type = "text/html; charset=utf-8";
	public byte[] body = new byte[0];
	/** extra headers, name and value pairs */
	public final List<String[]> headers = new ArrayList<>();

	public static Response html(String s) { Response r = new Response(); r.body = s.getBytes(StandardCharsets.UTF_8); return r; }
	public static Response json(String s) { return html(s).type("application/json; charset=utf-8"); }
	public static Response text(String s) { return html(s).type("text/plain; charset=utf-8"); }
	public static Response bytes(String type, byte[] b) { Response r = new Response(); r.type = type; r.body = b; return r; }
	public static Response notFound() { return html(Html.page("Not found", "<h1>404 Not found</h1><p>No such page.</p>")).status(404); }

	public Response status(int s) { status = s; return this; }
	public Response type(String t) { type = t; return this; }
	public Response header(String name, String value) { headers.add(new String[] { name, value }); return this; }
	public Response cookie(String name, String value) { return header("Set-Cookie", name + "=" + value + "; Path=/"); }
}
