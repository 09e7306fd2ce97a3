// Small replacement of the maker's commons library class StringUtils for this program.
package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.Strings;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for strings, handing on to commons-lang3 where it does the work.
 */
public final class StringUtils {

	/** Returns whether the given string is {@code null} or empty. */
	public static boolean isEmpty(String text) {
		return org.apache.commons.lang3.StringUtils.isEmpty(text);
	}

	/** Returns the given text, prefixed with the given prefix unless it already starts with it. */
	public static String ensureStartsWith(String text, String prefix) {
		return Strings.CS.prependIfMissing(text, prefix);
	}

	/** Returns the given text, followed by the given suffix unless it already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		return Strings.CS.appendIfMissing(text, suffix);
	}

	/** Returns the given text with its first character in upper case. */
	public static String capitalize(String text) {
		return org.apache.commons.lang3.StringUtils.capitalize(text);
	}

	/** Returns the given text with all occurrences of the given string removed. */
	public static String removeAll(String text, String toRemove) {
		return Strings.CS.remove(text, toRemove);
	}

	/**
	 * Returns the given text if it is at most the given length, otherwise its start followed by "..." so that the
	 * result has the given length.
	 */
	public static String truncateWithThreeDots(String text, int maxLength) {
		return org.apache.commons.lang3.StringUtils.abbreviate(text, maxLength);
	}

	/** Returns the UTF-8 bytes of the given string. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the given text without the given suffix, or unchanged if it does not end with it. */
	public static String stripSuffix(String text, String suffix) {
		return Strings.CS.removeEnd(text, suffix);
	}

	/** Splits the given text at its line breaks (\n, \r or \r\n) into its lines. */
	public static List<String> splitLinesAsList(String text) {
		return text.lines().toList();
	}

	private StringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
