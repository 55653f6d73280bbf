/*
 * Lenient number parsing that returns a default instead of throwing.
 */
package lib;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Returns 0 for null or unparsable text.
	 */
	public static long parseLong(String s) {
		return parseLong(s, 0);
	}

	public static long parseLong(String s, long dflt) {
		if (s == null) {
			return dflt;
		}
		try {
			// Surrounding whitespace is allowed: " 42 " parses as 42.
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
