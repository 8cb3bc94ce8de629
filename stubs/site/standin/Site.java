// Stand-in for the pen-pal web site, written for this project's tests and start command:
// the HTTP server core (JDK HttpServer on 127.0.0.1), routing registry, sessions and images.
// The app sends its www./online./uploads. requests here with the host replaced; the site sees only paths.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Site {
	/** answers a request; null = not mine, the next handler for the path is tried */
	public interface Handler { Response handle(Request r) throws Exception; }
	/** an area of the site; registers its handlers */
	public interface Pages { void register(Site s); }

	/** every area module, one entry each */
	static final Pages[] PAGES = { new Auth(), new Common(), new Notes(), new People(), new Albums(), new Profiles(), new Feed(), new Messages(), new Online() };

	public final State state;
	private final HttpServer server;
	private final ExecutorService pool;
	private final List<Object[]> routes = new ArrayList<>(); // {path, handler}
	private static final Map<String, byte[]> IMAGES = new HashMap<>();

	private Site(HttpServer server) {
		this.server = server;
		state = State.load();
		for (Pages p : PAGES) p.register(this);
		pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin-site"); t.setDaemon(true); return t; });
		server.setExecutor(pool);
		server.createContext("/", this::serve);
		server.start();
	}

	/** port 0 = a free port whose number holds no "16" (the app turns every "16" in a flag URL into "64") */
	public static Site start(int port) {
		try {
			while (true) {
				HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				if (port != 0 || !String.valueOf(s.getAddress().getPort()).contains("16")) return new Site(s);
				s.stop(0);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return server.getAddress().getPort(); }
	public String base() { return "http://127.0.0.1:" + port(); }
	public void stop() { server.stop(0); pool.shutdownNow(); }

	public static void main(String[] a) {
		Site s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
		System.out.println(s.base());
	}

	/**
	 * Adds a handler for a path, e.g. "/feed.php". A path ending in "*" is a prefix ("/app/friends*");
	 * "/*" catches every path left over (e.g. profile pages "/anna"). Exact paths are tried first, then
	 * image paths, then prefixes, longest first. Several handlers may share a path: each returns null to pass.
	 */
	public void on(String path, Handler h) { routes.add(new Object[] { path, h }); }

	// ---- helpers for the area modules ----
	/** e.g. base/thumbs/50x50/p101.jpg; size is "50x50", "100x100" or "180x180" (the app swaps these markers) */
	public String photoUrl(int photoId, String size) { return base() + "/thumbs/" + size + "/p" + photoId + ".jpg"; }
	/** base/flags/16/DE.png: "16" occurs once; the app's "16"->"64" swap still gives an image path */
	public String flagUrl(String country) { return base() + "/flags/16/" + country + ".png"; }
	/** the page for a request that needs a session and has none */
	public Response loggedOut() { return Response.html(Auth.loggedOutPage("Please sign in to see this page.")); }

	// ---- serving ----
	private void serve(HttpExchange ex) throws IOException {
		Response res;
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Request r = new Request(this, method, path, q, ex.getRequestHeaders(), body);
			synchronized (state) {
				r.me = state.session(r.sid);
				res = dispatch(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			res = Response.html(Html.page("Error", "<h1>500</h1><p>" + Html.esc(String.valueOf(t)) + "</p>")).status(500);
		}
		System.err.println("site: " + method + " " + path + (q == null ? "" : "?" + q) + " -> " + res.status);
		ex.getResponseHeaders().set("Content-Type", res.type);
		for (String[] h : res.headers) ex.getResponseHeaders().add(h[0], h[1]);
		ex.sendResponseHeaders(res.status, res.body.length); // 0 = chunked: an empty body still comes as an entity
		try (OutputStream os = ex.getResponseBody()) {
			os.write(res.body);
		}
	}

	private Response dispatch(Request r) throws Exception {
		for (Object[] rt : routes)
			if (rt[0].equals(r.path)) { Response res = ((Handler) rt[1]).handle(r); if (res != null) return res; }
		String p = r.path.toLowerCase();
		if (r.method.equals("GET") && (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif")))
			return Response.bytes("image/png", image(p.substring(1).split("/")[0]));
		List<Object[]> pre = new ArrayList<>();
		for (Object[] rt : routes) if (((String) rt[0]).endsWith("*")) pre.add(rt);
		pre.sort((x, y) -> ((String) y[0]).length() - ((String) x[0]).length());
		for (Object[] rt : pre) {
			String s = (String) rt[0];
			if (r.path.startsWith(s.substring(0, s.length() - 1))) { Response res = ((Handler) rt[1]).handle(r); if (res != null) return res; }
		}
		return Response.notFound();
	}

	/** a tiny solid PNG; the colour tells the kind: thumbs blue, photos green, flags red, others grey */
	private static synchronized byte[] image(String kind) throws IOException {
		byte[] b = IMAGES.get(kind);
		if (b == null) {
			Color c = kind.equals("thumbs") ? new Color(70, 110, 180) : kind.equals("photos") ? new Color(60, 150, 80)
					: kind.equals("flags") ? new Color(200, 50, 50) : Color.GRAY;
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, c.getRGB());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			IMAGES.put(kind, b = out.toByteArray());
		}
		return b;
	}
}
