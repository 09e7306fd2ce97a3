package com.melnevo.commons.utils;

import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility functions for reading SolmeRio parameter lists from files.
 */
public final class ParameterFileUtils {

	private static final char COLON = ':';

	/**
	 * Searches for a parameter name and value in a given line. Returns null if none of the given parameters is found.
	 *
	 * @param optionNames the parameters to search for.
	 */
	public static Pair<String, String> findParameterNameAndValue(String line, Set<String> optionNames) {
		// Tries each colon in turn, so names that contain colons still match. For "a:b: x" with
		// names {"a:b"}, the candidate "a" fails and the next gives ("a:b", "x"). In the value, a
		// literal backslash-n becomes a real linebreak.
		int colonPosition = line.indexOf(COLON);
		while (colonPosition != -1) {
			String parameterName = line.substring(0, colonPosition).trim();
			if (optionNames.contains(parameterName)) {
				String parameterValue = line.substring(colonPosition + 1).trim().replace("\\n", "\n");
				return new Pair<>(parameterName, parameterValue);
			}
			colonPosition = line.indexOf(COLON, colonPosition + 1);
		}
		// Reached when the line has no colon or no prefix before a colon is a known name.
		return null;
	}

	private ParameterFileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
