package engine;

public final class TextUtil {
	/**
	 * The key's value in the string table that Resources.load read; the key itself when missing.
	 */
	public static final String translate(String key) {
		String s = (String) Resources.strings.get(key);
		return s == null ? key : s;
	}

	/**
	 * A JAD attribute holds cp1251 bytes read as Latin-1: 0xC0-0xFF become А-я, 0xA8 and 0xB8
	 * become Ё and ё, all else stays.
	 */
	public static final String decode(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Example: 0xE0 is 32 above 0xC0, so it becomes 'А' + 32, 'а'.
			if (c >= 0xC0 && c <= 0xFF)
				c = (char) ('А' + (c - 0xC0));
			else if (c == 0xA8)
				c = 'Ё';
			else if (c == 0xB8)
				c = 'ё';
			sb.append(c);
		}
		return sb.toString();
	}
}
