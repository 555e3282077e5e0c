package com.qualara.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON document into {@link JObject} and {@link JArray} trees. JSON null members are
 * kept as null, so every typed getter returns null for them.
 */
public class JsonDeflater {

	private Reader in;
	private int next;
	private int position;

	/**
	 * @throws IOException when the reader fails or the document is not one JSON object
	 */
	public JObject deflateObject(Reader reader) throws IOException {
		Object value = deflate(reader);
		if (!(value instanceof JObject)) {
			throw new IOException("A JSON object is expected");
		}
		return (JObject) value;
	}

	/**
	 * @throws IOException when the reader fails or the document is not one JSON array
	 */
	public JArray deflateArray(Reader reader) throws IOException {
		Object value = deflate(reader);
		if (!(value instanceof JArray)) {
			throw new IOException("A JSON array is expected");
		}
		return (JArray) value;
	}

	private Object deflate(Reader reader) throws IOException {
		in = reader;
		position = -1;
		read();
		Object value = readValue();
		skipWhiteSpace();
		if (next != -1) {
			throw error("end of document");
		}
		return value;
	}

	private Object readValue() throws IOException {
		skipWhiteSpace();
		switch (next) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			readWord("true");
			return Boolean.TRUE;
		case 'f':
			readWord("false");
			return Boolean.FALSE;
		case 'n':
			readWord("null");
			return null;
		default:
			if (next == '-' || (next >= '0' && next <= '9')) {
				return readNumber();
			}
			throw error("a value");
		}
	}

	private JObject readObject() throws IOException {
		JObject object = new JObject();
		read();
		skipWhiteSpace();
		if (next == '}') {
			read();
			return object;
		}
		while (true) {
			skipWhiteSpace();
			if (next != '"') {
				throw error("a member name");
			}
			String name = readString();
			skipWhiteSpace();
			expect(':');
			object.members.put(name, readValue());
			skipWhiteSpace();
			if (next == '}') {
				read();
				return object;
			}
			expect(',');
		}
	}

	private JArray readArray() throws IOException {
		JArray array = new JArray();
		read();
		skipWhiteSpace();
		if (next == ']') {
			read();
			return array;
		}
		while (true) {
			array.elements.add(readValue());
			skipWhiteSpace();
			if (next == ']') {
				read();
				return array;
			}
			expect(',');
		}
	}

	private String readString() throws IOException {
		StringBuilder sb = new StringBuilder();
		read();
		while (next != '"') {
			if (next == -1 || next < 0x20) {
				throw error("a closing quote");
			}
			if (next == '\\') {
				read();
				switch (next) {
				case '"':
				case '\\':
				case '/':
					sb.append((char) next);
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					int code = 0;
					for (int i = 0; i < 4; i++) {
						read();
						int digit = Character.digit(next, 16);
						if (next == -1 || digit < 0) {
							throw error("a hexadecimal digit");
						}
						code = code * 16 + digit;
					}
					sb.append((char) code);
					break;
				default:
					throw error("an escape sequence");
				}
			} else {
				sb.append((char) next);
			}
			read();
		}
		read();
		return sb.toString();
	}

	/**
	 * Numbers without fraction or exponent that fit a long become Long, all others Double.
	 */
	private Number readNumber() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean integral = true;
		while (next == '-' || next == '+' || next == '.' || next == 'e' || next == 'E'
				|| (next >= '0' && next <= '9')) {
			if (next == '.' || next == 'e' || next == 'E') {
				integral = false;
			}
			sb.append((char) next);
			read();
		}
		String text = sb.toString();
		try {
			if (integral) {
				try {
					return Long.valueOf(text);
				} catch (NumberFormatException tooLong) {
					// falls through to Double for integers beyond the long range
				}
			}
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			throw error("a number");
		}
	}

	private void readWord(String word) throws IOException {
		for (int i = 0; i < word.length(); i++) {
			if (next != word.charAt(i)) {
				throw error(word);
			}
			read();
		}
	}

	private void expect(char c) throws IOException {
		if (next != c) {
			throw error("'" + c + "'");
		}
		read();
	}

	private void skipWhiteSpace() throws IOException {
		while (next == ' ' || next == '\t' || next == '\n' || next == '\r') {
			read();
		}
	}

	private void read() throws IOException {
		next = in.read();
		position++;
	}

	private IOException error(String expected) {
		String found = next == -1 ? "end of document" : "'" + (char) next + "'";
		return new IOException("Invalid JSON at character " + position + ": expected " + expected
				+ " but found " + found);
	}
}
