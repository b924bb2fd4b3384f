// Stands in for the app's backend (the real backend can't be had here): a tiny JSON writer and a
// reader for the flat objects the client sends (131, 135).
package sehserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Json {

	/** Already-written JSON, embedded as it is. */
	static final class Raw {
		final String s;
		Raw(String s) { this.s = s; }
		@Override public String toString() { return s; }
	}

	private Json() {
	}

	/** obj("a", 1, "b", "x") gives {"a":1,"b":"x"}. */
	static Raw obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (i > 0) sb.append(',');
			sb.append(quote(String.valueOf(kv[i]))).append(':').append(value(kv[i + 1]));
		}
		return new Raw(sb.append('}').toString());
	}

	static Raw arr(List<?> items) {
		StringBuilder sb = new StringBuilder("[");
		for (Object o : items) sb.append(sb.length() > 1 ? "," : "").append(value(o));
		return new Raw(sb.append(']').toString());
	}

	private static String value(Object v) {
		if (v == null) return "null";
		if (v instanceof Raw || v instanceof Number || v instanceof Boolean) return v.toString();
		if (v instanceof List) return arr((List<?>) v).s;
		return quote(v.toString());
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static final Pattern PAIR = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\s]+)");

	/** Reads a flat object into key -> text (strings unescaped, other values as written). */
	static Map<String, String> parseFlat(String json) {
		Map<String, String> out = new LinkedHashMap<>();
		Matcher m = PAIR.matcher(json);
		while (m.find()) out.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
		return out;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) { sb.append(c); continue; }
			char n = s.charAt(++i);
			switch (n) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
			}
		}
		return sb.toString();
	}
}
