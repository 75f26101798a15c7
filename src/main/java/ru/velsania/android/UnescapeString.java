package ru.velsania.android;

/**
 * Undoes backslash escapes in a server reply before it is parsed. Replies are JSON, so only the
 * escapes whose decoded character cannot change the JSON structure are undone: \/ and \\uXXXX
 * for any character except the quote, the backslash and the control characters. Every other
 * escape, \" \\ \n \r \t \b \f included, is kept as written, so valid JSON stays valid.
 */
public class UnescapeString {

	public static String unescape_perl_string(String s) {
		if (s == null) {
			return "";
		}
		// Without a backslash there is nothing to undo, and the same string is returned.
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// A lone backslash at the very end is copied as it is.
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				i++;
				continue;
			}
			char next = s.charAt(i + 1);
			if (next == '/') {
				sb.append('/');
				i += 2;
			} else if (next == 'u' && i + 6 <= s.length() && isHex(s, i + 2, i + 6)) {
				char decoded = (char)Integer.parseInt(s.substring(i + 2, i + 6), 16);
				// These decoded characters would end or break a JSON string, so the six-character
				// escape is kept.
				if (decoded < 0x20 || decoded == '"' || decoded == '\\') {
					sb.append(s, i, i + 6);
				} else {
					sb.append(decoded);
				}
				i += 6;
			} else {
				// The escape and its character are copied together, so the second backslash of
				// \\ never starts an escape of its own.
				sb.append(c).append(next);
				i += 2;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int to) {
		for (int i = from; i < to; i++) {
			if ("0123456789abcdefABCDEF".indexOf(s.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}
}
