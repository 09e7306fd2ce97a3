// Small replacement of the maker's engine class UniformPathUtils for this program.
package org.solmerio.engine.resource.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for uniform paths, which separate their segments by {@link #SEPARATOR}.
 */
public final class UniformPathUtils {

	/** The separator of the segments of a uniform path. */
	public static final String SEPARATOR = "/";

	/** Returns the given path with all backslashes replaced by {@link #SEPARATOR}. */
	public static String normalizeAllSeparators(String path) {
		return path.replace("\\", SEPARATOR);
	}

	/**
	 * Returns the given path without "." segments and empty segments (i.e. repeated separators collapsed), and with
	 * each ".." segment resolved against the segment before it. A leading separator is kept.
	 */
	public static String cleanPath(String path) {
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : path.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")) {
				segments.removeLast();
				continue;
			}
			segments.addLast(segment);
		}
		String cleanedPath = String.join(SEPARATOR, segments);
		if (path.startsWith(SEPARATOR)) {
			return SEPARATOR + cleanedPath;
		}
		return cleanedPath;
	}

	private UniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
