/*
 * Stand-in for the device runtime (JANOS): java.util.Json, the runtime's JSON object. Keys keep their order.
 * Parsed objects are Json, arrays of objects Json[], arrays of strings String[], other arrays Object[]; whole
 * numbers are Integer (Long when larger), others Double. Text that is no JSON object throws
 * IllegalArgumentException.
 */
package java.util;

import java.lang.reflect.Array;

public class Json {

	private final LinkedHashMap<String, Object> _values = new LinkedHashMap<>();

	public Json() {
	}

	public Json(String text) {
		Parser parser = new Parser(text);
		Object value = parser.value();
		parser.skipSpace();
		if (!(value instanceof Json) || parser._pos != text.length()) {
			throw new IllegalArgumentException("not a JSON object: " + text);
		}
		_values.putAll(((Json) value)._values);
	}

	public Json put(String key, Object value) {
		_values.put(key, value);
		return this;
	}

	public Object get(String key) {
		return _values.get(key);
	}

	public String getString(String key) {
		Object value = _values.get(key);
		return null == value ? null : value.toString();
	}

	public int getInt(String key) {
		Object value = _values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(String.valueOf(_values.get(key)));
	}

	public boolean containsKey(String key) {
		return _values.containsKey(key);
	}

	public String[] keyarray() {
		return _values.keySet().toArray(new String[0]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : _values.entrySet()) {
			if (1 < sb.length()) {
				sb.append(',');
			}
			write(sb, entry.getKey());
			sb.append(':');
			write(sb, entry.getValue());
		}
		return sb.append('}').toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (null == value || value instanceof Number || value instanceof Boolean || value instanceof Json) {
			sb.append(value);
		} else if (value.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(0 == i ? "" : ",");
				write(sb, Array.get(value, i));
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				switch (c) {
					case '"': sb.append("\\\""); break;
					case '\\': sb.append("\\\\"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					case '\t': sb.append("\\t"); break;
					default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
			}
			sb.append('"');
		}
	}

	private static class Parser {
		private final String _text;
		private int _pos;

		Parser(String text) {
			_text = text;
		}

		void skipSpace() {
			while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
				_pos++;
			}
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + _pos + " of " + _text);
		}

		private char next() {
			skipSpace();
			if (_pos >= _text.length()) {
				throw error("unexpected end");
			}
			return _text.charAt(_pos);
		}

		private void expect(char c) {
			if (next() != c) {
				throw error("expected " + c);
			}
			_pos++;
		}

		Object value() {
			char c = next();
			if ('{' == c) {
				Json json = new Json();
				_pos++;
				if ('}' != next()) {
					do {
						String key = string();
						expect(':');
						json._values.put(key, value());
					} while (',' == next() && 0 < ++_pos);
				}
				expect('}');
				return json;
			}
			if ('[' == c) {
				ArrayList<Object> items = new ArrayList<>();
				_pos++;
				if (']' != next()) {
					do {
						items.add(value());
					} while (',' == next() && 0 < ++_pos);
				}
				expect(']');
				Class<?> type = items.stream().allMatch(Json.class::isInstance) && !items.isEmpty() ? Json.class
						: items.stream().allMatch(String.class::isInstance) ? String.class : Object.class;
				return items.toArray((Object[]) Array.newInstance(type, 0));
			}
			if ('"' == c) {
				return string();
			}
			int start = _pos;
			while (_pos < _text.length() && ",}] \t\r\n".indexOf(_text.charAt(_pos)) < 0) {
				_pos++;
			}
			String word = _text.substring(start, _pos);
			switch (word) {
				case "true": return Boolean.TRUE;
				case "false": return Boolean.FALSE;
				case "null": return null;
			}
			try {
				if (word.matches("-?\\d+")) {
					long number = Long.parseLong(word);
					return number == (int) number ? Integer.valueOf((int) number) : Long.valueOf(number);
				}
				return Double.valueOf(word);
			} catch (NumberFormatException ex) {
				throw error("bad value " + word);
			}
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (_pos >= _text.length()) {
					throw error("unterminated string");
				}
				char c = _text.charAt(_pos++);
				if ('"' == c) {
					return sb.toString();
				}
				if ('\\' == c) {
					c = _text.charAt(_pos++);
					switch (c) {
						case 'n': c = '\n'; break;
						case 'r': c = '\r'; break;
						case 't': c = '\t'; break;
						case 'b': c = '\b'; break;
						case 'f': c = '\f'; break;
						case 'u': c = (char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16); _pos += 4; break;
					}
				}
				sb.append(c);
			}
		}
	}
}
