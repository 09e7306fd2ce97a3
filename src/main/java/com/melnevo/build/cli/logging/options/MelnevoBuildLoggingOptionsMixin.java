/*
 * Exposes the command-line logging choices: debug categories stay empty, and the inherited
 * --stacktrace flag enables trace logging for ALL, which LoggingExecutionStrategy expands into
 * each category with logger prefixes.
 */
package com.melnevo.build.cli.logging.options;

import com.google.common.collect.ImmutableSet;
import com.melnevo.cli.logging.ILoggingOptions;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

import picocli.CommandLine;

/**
 * Picocli mix-in for the debug and trace logging options. This instance is inherited by all sub commands.
 */
public class MelnevoBuildLoggingOptionsMixin implements ILoggingOptions<EMelnevoBuildLoggingCategory> {

	private ImmutableSet<EMelnevoBuildLoggingCategory> traceCategories = ImmutableSet.of();

	@CommandLine.Option(names = "--stacktrace", description = "Optional flag if stacktrace of errors should be logged.", scope = CommandLine.ScopeType.INHERIT)
	public void setPrintStackTrace(boolean printStackTrace) {
		if (printStackTrace) {
			// A false value leaves the field unchanged, so trace categories stay empty unless the
			// flag is given; ALL has no prefixes and therefore counts as universal.
			traceCategories = ImmutableSet.of(EMelnevoBuildLoggingCategory.ALL);
		}
	}

	@Override
	public Set<EMelnevoBuildLoggingCategory> getDebugCategories() {
		return CollectionUtils.emptySet();
	}

	@Override
	public Set<EMelnevoBuildLoggingCategory> getTraceCategories() {
		return traceCategories;
	}
}
