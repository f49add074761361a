/*
 * Parses and serializes a small JSON subset. Each node is either an object, holding parallel key
 * and value vectors, or a leaf whose value is an Integer, Boolean, String, Vector of nodes or
 * null. parse creates a scratch instance that holds the text and cursor. parseObject, parseValue,
 * parseString, parseNumber and parseArray read from it by recursive descent and return fresh
 * nodes. The getters coerce leaf values by type, and toString writes a tree back out as text.
 */
import java.util.Vector;

public final class JsonObject {
	/**
	 * Index i of keys names value i of values; both are null in leaf nodes.
	 */
	Vector			keys;
	private String	text;
	private int			pos;
	private int			length;
	private Vector		values;
	private Object		value;

	public JsonObject() {
		this.value = null;
		this.keys = new Vector();
		this.values = new Vector();
		this.text = null;
		this.pos = 0;
		this.length = 0;
	}

	public static JsonObject parse(String json) {
		JsonObject obj = new JsonObject();
		obj.text = json;
		obj.pos = 0;
		obj.length = json.length();
		try {
			return obj.parseObject();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private JsonObject(int number) {
		this(new Integer(number));
	}

	private JsonObject(Object value) {
		this.values = null;
		this.keys = null;
		this.value = value;
	}

	private int remaining() {
		return this.length - this.pos;
	}

	private void
	unread() {
		if (this.pos > 0)
			this.pos -= 1;
	}

	private char
	readChar() {
		// At the end of the text it returns '\000' without moving, a character that no parser
		// branch accepts.
		if (remaining() < 1) {
			return '\000';
		}
		String str = this.text;
		int i = this.pos;
		this.pos += 1;
		return str.charAt(i);
	}

	private String
	readChars(int count) {
		String result;
		// When too few characters remain it returns an empty string and consumes nothing.
		if (remaining() < count) {
			result = "";
		} else {
			int i = this.pos;
			this.pos += count;
			result = this.text.substring(i, this.pos);
		}
		return result;
	}

	private char
	skipWhitespace() {
		char c;
		// Only spaces and tabs are skipped; a newline comes back like any other character.
		while (((c = readChar()) == ' ') || (c == '\t')) {}
		return c;
	}

	private JsonObject
	parseObject() {
		if (skipWhitespace() != '{') {
			return null;
		}
		JsonObject obj = new JsonObject();
		String key;
		// Commas between pairs are optional and a trailing comma is allowed: after a value any
		// non-comma is pushed back, and the loop looks for the next quoted key.
		do {
			char c = skipWhitespace();
			if (c != '"') {
				unread();
				break;
			}
			if ((key = parseString()) == null)
				return null;
			c = skipWhitespace();
			if (c != ':') {
				return null;
			}
			JsonObject item = parseValue();
			c = skipWhitespace();
			if (c != ',') {
				unread();
			}
			// A failed value ends the loop and its pair is dropped; for {"a":} parseValue pushes
			// back '}', the object closes and comes back empty.
			if (item == null) {
				break;
			}
			obj.put(key, item);
		} while (true);

		char end;
		// Any other character, including the end-of-text '\000', rejects the whole object.
		if ((end = skipWhitespace()) != '}') {
			obj = null;
		}
		return obj;
	}

	private JsonObject
	parseValue() {
		char c = skipWhitespace();
		Integer number;

		// Only integers are read; in 1.5 the '.' is left unread, so the enclosing object fails to
		// close.
		if ((c >= '0') && (c <= '9')) {
			unread();
			if ((number = parseNumber()) == null) {
				return null;
			}
			return new JsonObject( number.intValue() );
		}
		// Literals match case-insensitively after the first letter, so TRUE and True both give
		// true.
		switch (c) {
		case 't':
		case 'T':
			String word;
			if ((word = readChars(3).toLowerCase()).equals("rue")) {
				return new JsonObject(new Boolean( true ));
			}
			return null;
		case 'f':
		case 'F':
			if ((word = readChars(4).toLowerCase()).equals("alse")) {
				return new JsonObject(new Boolean( false ));
			}
			return null;
		case 'n':
		case 'N':
			if ((word = readChars(3).toLowerCase()).equals("ull")) {
				return new JsonObject(null);
			}
			return null;
		case '"':
			if ((word = parseString()) == null) {
				return null;
			}
			return new JsonObject(new String(word));
		case '-':
			if ((number = parseNumber()) == null) {
				return null;
			}
			return new JsonObject(new Integer( -number.intValue() ));
		case '{':
			unread();
			return parseObject();
		case '[':
			unread();
			return new JsonObject(parseArray());
		// The bracket is pushed back for the caller to match; this null is how an empty array
		// ends, as in [] where parseArray then reads ']'.
		case '}':
		case ']':
			unread();
			return null;
		}
		return null;
	}

	private Integer
	parseNumber() {
		if (remaining() < 1) {
			return null;
		}
		char c;
		int i = 0;
		// Decimal digits accumulate left to right: for 42, i becomes 4 and then 42, and the
		// character after the digits is pushed back.
		while (((c = readChar()) >= '0') && (c <= '9')) {
			i = i * 10 + c - '0';
		}
		unread();
		return new Integer(i);
	}

	private String
	parseString() {
		StringBuffer buf = new StringBuffer();

		if (remaining() < 1)
			return null;

		// Called after the opening quote has been read. The end of the text, a raw newline or a
		// carriage return gives null. An escaped character without its own case, such as a quote
		// or backslash, is kept as itself.
		for (;;) {
			char c = readChar();
			switch (c) {
			case '\0':
			case '\n':
			case '\r':
				return null;
			case '"':
				return buf.toString();
			case '\\':
				String str;
				switch (c = readChar()) {
				case 'n':
					buf.append('\n');
					break;
				case 'r':
					buf.append('\r');
					break;
				case 't':
					buf.append('\t');
					break;
				case 'b':
					buf.append('\b');
					break;
				case 'f':
					buf.append('\f');
					break;
				case 'u':
					str = readChars(4);
					buf.append((char)Integer.parseInt(str, 16));
					break;
				case 'x':
					str = readChars(2);
					buf.append((char)Integer.parseInt(str, 16));
					break;
				default:
					buf.append(c);
					break;
				}
				break;
			default:
				buf.append(c);
			}
		}
	}

	private Vector
	parseArray() {
		if ((char)(skipWhitespace()) != '[') {
			return null;
		}
		Vector list = new Vector();
		char c;
		do {
			JsonObject item;
			if ((item = parseValue()) == null) {
				c = skipWhitespace();
				break;
			}
			list.addElement(item);
		} while ((c = skipWhitespace()) == ',');
		if (c == ']') {
			return list;
		}
		return null;
	}

	public final void
	put(String key, JsonObject item) {
		int i;
		if (this.values == null) {
			this.values = new Vector();
			this.keys = new Vector();
		} else if ((i = this.keys.indexOf(key)) >= 0) {
			this.keys.removeElementAt(i);
			this.values.removeElementAt(i);
		}
		this.keys.addElement(key);
		this.values.addElement(item);
	}

	public final void
	put(String key, int number) {
		put(key, new JsonObject(number));
	}

	public final String
	keyAt(int element) {
		return (this.keys != null) && (element >= 0) && (element < this.keys.size()) ? (String)this.keys.elementAt(element) : null;
	}

	public final Integer
	getInt(String key) {
		Integer result = null;
		int i;

		if (this.values == null) {
			result = null;
		} else if ((i = this.keys.indexOf(key)) >= 0) {
			JsonObject item = (JsonObject)this.values.elementAt(i);

			// Booleans give 1 or 0, and a null value gives 0; an object node also has a null
			// value, so it reads as 0. A non-numeric string throws NumberFormatException to the
			// caller, and an array gives null.
			if ((item.value instanceof Boolean)) {
				if (((Boolean)item.value).booleanValue()) {
					result = new Integer(1);
				} else {
					result = new Integer(0);
				}
			} else if ((item.value instanceof Integer)) {
				result = (Integer)item.value;
			} else if ((item.value instanceof String)) {
				result = new Integer(Integer.parseInt((String)item.value));
			} else if (item.value == null) {
				result = new Integer(0);
			} else {
				result = null;
			}
		} else {
			result = null;
		}
		return result;
	}

	public final String
	getString(String key) {
		String str = null;
		int i;

		if (this.values == null) {
			str = null;
		} else if ((i = this.keys.indexOf(key)) >= 0) {
			JsonObject item;
			// Coerces like getInt: a null value or an object node gives "null", and an array gives
			// null.
			if ((item = (JsonObject)this.values.elementAt(i)).value instanceof Boolean) {
				if (((Boolean)item.value).booleanValue()) {
					str = "true";
				} else {
					str = "false";
				}
			} else if ((item.value instanceof Integer)) {
				str = ((Integer)item.value).toString();
			} else if ((item.value instanceof String)) {
				str = (String)item.value;
			} else if (item.value == null) {
				str = "null";
			} else {
				str = null;
			}
		} else {
			str = null;
		}
		return str;
	}

	public final JsonObject
	getObject(String key) {
		int i;
		return this.values == null ? null : (i = this.keys.indexOf(key)) >= 0 ? (JsonObject)this.values.elementAt(i) : null;
	}

	public final String
	toString() {
		StringBuffer buf = new StringBuffer();
		// A leaf is written from its value; strings and keys go between quotes with no escaping.
		if (this.keys == null) {
			int i;
			if ((this.value instanceof Vector)) {
				buf.append('[');
				for (i = 0; i < ((Vector)this.value).size(); i++) {
					if (i > 0)
						buf.append(',');
					buf.append((JsonObject)((Vector)this.value).elementAt(i));
				}
				buf.append(']');
			} else if ((this.value instanceof Boolean)) {
				buf.append(((Boolean)this.value).booleanValue() ? "true" : "false");
			} else if ((this.value instanceof Integer)) {
				buf.append(((Integer)this.value).toString());
			} else if ((this.value instanceof String)) {
				buf.append('"');
				buf.append((String)this.value);
				buf.append('"');
			} else if (this.value == null) {
				buf.append("null");
			}
		} else {
			buf.append('{');
			for (int i = 0; i < this.keys.size(); i++) {
				if (i > 0)
					buf.append(',');
				buf.append('"');
				buf.append((String)this.keys.elementAt(i));
				buf.append('"');
				buf.append(':');
				buf.append((JsonObject)this.values.elementAt(i));
			}
			buf.append('}');
		}
		return buf.toString();
	}
}
