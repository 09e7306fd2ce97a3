package com.melnevo.build.cli.binarysize.commands;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides whether a path is included by lists of include and exclude patterns (Java regexes, each matched against the
 * whole path). A path is included if no include pattern is given or any include pattern matches, and none of the
 * exclude patterns matches: exclude patterns are prioritized over include patterns.
 */
public class IncludeExcludeRegexSupport {

	/** The compiled include patterns. */
	private final List<Pattern> includePatterns;

	/** The compiled exclude patterns. */
	private final List<Pattern> excludePatterns;

	/**
	 * Constructor.
	 *
	 * @param includePatterns
	 *            the include patterns; if empty, all paths not excluded are included
	 * @param excludePatterns
	 *            the exclude patterns
	 */
	public IncludeExcludeRegexSupport(List<String> includePatterns, List<String> excludePatterns) {
		// Compiling here makes an invalid pattern fail at construction with a
		// PatternSyntaxException, not on the first path checked.
		this.includePatterns = includePatterns.stream().map(Pattern::compile).toList();
		this.excludePatterns = excludePatterns.stream().map(Pattern::compile).toList();
	}

	/** Returns whether the given path is included by the include and exclude patterns. */
	public boolean isIncluded(String path) {
		// Excludes are checked first, so a path matched by both lists is dropped. An empty exclude
		// list never matches.
		if (matchesAny(excludePatterns, path)) {
			return false;
		}
		return includePatterns.isEmpty() || matchesAny(includePatterns, path);
	}

	/** Returns whether any of the given patterns matches the whole path. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		// matches() needs the whole path to match, so "Symbols" does not select "Symbols/a.c/f()";
		// "Symbols/.*" does.
		return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}
}
