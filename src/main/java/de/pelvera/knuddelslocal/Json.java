/*
 * Converts between JSON text and plain Java values. parse runs a recursive-descent Parser over the
 * string, turning objects into insertion-ordered LinkedHashMaps, arrays into ArrayLists, integers
 * into Long and other numbers into Double, and it rejects anything left after the first value.
 * stringify walks the value the other way: it writes maps, iterables and arrays as JSON
 * containers, escapes strings, and quotes the toString of any other object. Parse errors are
 * IllegalArgumentExceptions carrying the character offset.
 */
package de.pelvera.knuddelslocal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON parser/serializer (RFC 8259 subset): objects -> Map, arrays -> List,
	numbers -> Long/Double, strings, booleans, null. */
public final class Json {

	private Json() {
	}

	public static Object parse(String json) {
		// Null input returns null; empty or blank text throws "unexpected end".
		if (json == null) {
			return null;
		}
		Parser p = new Parser(json);
		Object v = p.value();
		p.ws();
		// Rejects anything after the first value other than whitespace; e.g. "1 2" fails at offset
		// 2.
		if (!p.end()) {
			throw new IllegalArgumentException("JSON: trailing data at " + p.pos);
		}
		return v;
	}

	public static String stringify(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		}
		else if (v instanceof String s) {
			quote(sb, s);
		}
		else if (v instanceof Boolean || v instanceof Number) {
			// NaN and the infinities have no JSON form and are written as null.
			if (v instanceof Number n && (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue()))) {
				sb.append("null");
			}
			else if ((v instanceof Float || v instanceof Double) && ((Number)v).doubleValue() == Math.rint(((Number)v).doubleValue())
					&& Math.abs(((Number)v).doubleValue()) < 9.007199254740992E15) {
				// Only magnitudes below 2^53, where every integer is exact in a double, take this
				// path: 3.0 prints as 3, while 1e20 falls through to Double's own text "1.0E20".
				sb.append((long)((Number)v).doubleValue()); // integral doubles back as integers
			}
			else {
				sb.append(v);
			}
		}
		else if (v instanceof Map<?, ?> m) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<Object, Object>)m).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				// Keys of any type are written through String.valueOf, so a key of 1 becomes "1".
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		}
		else if (v instanceof Iterable<?> it) {
			sb.append('[');
			boolean first = true;
			for (Object o : it) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		}
		else if (v.getClass().isArray()) {
			sb.append('[');
			int len = java.lang.reflect.Array.getLength(v);
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, java.lang.reflect.Array.get(v, i));
			}
			sb.append(']');
		}
		else {
			// Any other type, e.g. an enum or a Path, is written as its quoted toString.
			quote(sb, String.valueOf(v));
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				case '\b' -> sb.append("\\b");
				case '\f' -> sb.append("\\f");
				default -> {
					// Remaining control characters get a four-digit hex escape; '/' and non-ASCII
					// characters are written as they are.
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int)c));
					}
					else {
						sb.append(c);
					}
				}
			}
		}
		sb.append('"');
	}

	private static final class Parser {
		final String s;
		/**
		 * Index of the next unread character; each reading method advances it past what it
		 * consumed.
		 */
		int pos;

		Parser(String s) {
			this.s = s;
		}

		boolean end() {
			return pos >= s.length();
		}

		void ws() {
			// Skips any Java whitespace, which covers more characters than the four JSON allows.
			while (!end() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		Object value() {
			ws();
			if (end()) {
				throw err("unexpected end");
			}
			char c = s.charAt(pos);
			// Dispatches on the first character; a number must start with '-' or a digit, so "+1"
			// or ".5" is rejected.
			return switch (c) {
				case '{' -> object();
				case '[' -> array();
				case '"' -> string();
				case 't' -> literal("true", Boolean.TRUE);
				case 'f' -> literal("false", Boolean.FALSE);
				case 'n' -> literal("null", null);
				default -> {
					if (c == '-' || Character.isDigit(c)) {
						yield number();
					}
					throw err("unexpected '" + c + "'");
				}
			};
		}

		Object literal(String word, Object v) {
			// Only the prefix is checked, so in "truex" the extra letter fails later as trailing
			// data or a missing separator.
			if (!s.startsWith(word, pos)) {
				throw err("expected " + word);
			}
			pos += word.length();
			return v;
		}

		Map<String, Object> object() {
			pos++;
			Map<String, Object> map = new LinkedHashMap<>();
			ws();
			if (peek('}')) {
				pos++;
				return map;
			}
			while (true) {
				ws();
				if (end() || s.charAt(pos) != '"') {
					throw err("expected key");
				}
				String k = string();
				ws();
				expect(':');
				// A duplicate key overwrites the earlier value but keeps its first position.
				map.put(k, value());
				ws();
				if (peek('}')) {
					pos++;
					return map;
				}
				// After a comma the loop requires a key, so a trailing comma as in {"a":1,} fails
				// with "expected key".
				expect(',');
			}
		}

		List<Object> array() {
			pos++;
			List<Object> list = new ArrayList<>();
			ws();
			if (peek(']')) {
				pos++;
				return list;
			}
			while (true) {
				list.add(value());
				ws();
				if (peek(']')) {
					pos++;
					return list;
				}
				// After a comma value() must find a value, so [1,] fails with "unexpected ']'".
				expect(',');
			}
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (end()) {
					throw err("unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c == '\\') {
					if (end()) {
						throw err("bad escape");
					}
					char e = s.charAt(pos++);
					switch (e) {
						case '"' -> sb.append('"');
						case '\\' -> sb.append('\\');
						case '/' -> sb.append('/');
						case 'n' -> sb.append('\n');
						case 'r' -> sb.append('\r');
						case 't' -> sb.append('\t');
						case 'b' -> sb.append('\b');
						case 'f' -> sb.append('\f');
						case 'u' -> {
							if (pos + 4 > s.length()) {
								throw err("bad unicode");
							}
							// Reads exactly four characters as one UTF-16 unit, so a surrogate
							// pair arrives as two escapes; non-hex digits raise
							// NumberFormatException without the offset prefix.
							sb.append((char)Integer.parseInt(s.substring(pos, pos + 4), 16));
							pos += 4;
						}
						default -> throw err("bad escape");
					}
				}
				else {
					sb.append(c);
				}
			}
		}

		Number number() {
			// Scans sign, digits, fraction and exponent loosely, then lets Long or Double parsing
			// decide validity; e.g. "-" or a value beyond the long range becomes "bad number", and
			// "1e3" gives 1000.0.
			int start = pos;
			if (peek('-')) {
				pos++;
			}
			while (!end() && Character.isDigit(s.charAt(pos))) {
				pos++;
			}
			if (peek('.')) {
				pos++;
				while (!end() && Character.isDigit(s.charAt(pos))) {
					pos++;
				}
			}
			if (!end() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
				pos++;
				if (!end() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
					pos++;
				}
				while (!end() && Character.isDigit(s.charAt(pos))) {
					pos++;
				}
			}
			String num = s.substring(start, pos);
			try {
				if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
					return Double.parseDouble(num);
				}
				return Long.parseLong(num);
			}
			catch (Exception ex) {
				throw err("bad number");
			}
		}

		boolean peek(char c) {
			return !end() && s.charAt(pos) == c;
		}

		void expect(char c) {
			// Skips whitespace first, so callers need not call ws before a separator.
			ws();
			if (end() || s.charAt(pos) != c) {
				throw err("expected '" + c + "'");
			}
			pos++;
		}

		RuntimeException err(String msg) {
			return new IllegalArgumentException("JSON at " + pos + ": " + msg);
		}
	}
}
