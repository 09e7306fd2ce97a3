package com.melnevo.build.cli.logging.options;

import com.google.common.collect.ImmutableSet;
import com.melnevo.cli.logging.ILoggingCategory;

/**
 * Technology parts which can categorized for debug or trace logging.
 */
public enum EMelnevoBuildLoggingCategory implements ILoggingCategory {

	/**
	 * Special value for all categories. Has no logger prefixes and is therefore universal.
	 */
	ALL,

	/**
	 * All loggers under the package {@code com.melnevo.build.cli}.
	 */
	OTHER("com.melnevo.build.cli");

	/**
	 * An empty set marks the category as universal, which is how ALL works.
	 */
	private final ImmutableSet<String> loggerPrefixes;

	/**
	 * ALL passes no arguments, so the varargs array is empty and the set is empty.
	 */
	private EMelnevoBuildLoggingCategory(String... loggerPrefixes) {
		this.loggerPrefixes = ImmutableSet.copyOf(loggerPrefixes);
	}

	@Override
	public ImmutableSet<String> getLoggerPrefixes() {
		return loggerPrefixes;
	}

}
