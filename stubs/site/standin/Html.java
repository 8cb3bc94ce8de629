// Stand-in for the pen-pal web site, written for this project's tests and start command:
// html escaping and small builders. Builders add no whitespace between elements (parsers count child nodes).
package standin;

public class Html {
	/** escape text for element content or attribute values */
	public static String esc(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** escaped text with new lines as <br> */
	public static String text(String s) { return esc(s).replace("\n", "<br>"); }

	public static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>\n";
	}

	/** element with attributes given as name, value pairs (values escaped) and raw inner html */
	public static String tag(String name, String inner, String... attrs) {
		StringBuilder b = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2) b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
		return b.append('>').append(inner).append("</").append(name).append('>').toString();
	}

	public static String div(String cls, String inner) { return tag("div", inner, "class", cls); }
	public static String span(String cls, String inner) { return tag("span", inner, "class", cls); }
	public static String a(String href, String inner) { return tag("a", inner, "href", href); }
	public static String img(String src) { return "<img src=\"" + esc(src) + "\">"; }
	public static String input(String type, String name, String value) {
		return "<input type=\"" + esc(type) + "\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\">";
	}
	public static String hidden(String name, String value) { return input("hidden", name, value); }
	/** a JSON string literal */
	public static String json(String v) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** a member's name linked to the profile, classed by sex */
	public static String nameLink(State.Member m) { return tag("a", esc(m.name), "class", m.female() ? "female" : "male", "href", m.name); }

	public static String textarea(String id, String name, String value) { return tag("textarea", esc(value), "id", id, "name", name); }
}
