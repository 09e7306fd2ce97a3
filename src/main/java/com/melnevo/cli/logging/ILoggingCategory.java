package com.melnevo.cli.logging;

import java.util.EnumSet;
import java.util.Set;

/**
 * Generic interface for defining log categories in a {@link picocli.CommandLine} command. Implementations of this
 * interface provide a set of prefixes that identify the loggers belonging to as specific category. This enables the
 * configuration of the categories log level based on the associated loggers.
 * <p>
 * Additionally, these categories can be of general relevance or specific to certain components. General categories are
 * referred to as {@link #isUniversal() universal}. An example of a universal category is the one that includes all
 * relevant loggers (i.e. {@link #isUniversal()} returns {@code true}. This allows for the creation of functionality
 * that applies to all loggers. Functionality that only makes sense to apply to specific loggers, for example, the
 * enabling of stack trace logging, should not be applied to all hierarchies.
 */
public interface ILoggingCategory {

	/**
	 * Collection of all loggers which are prefixed by the given package names. Will be used in the context of a logger
	 * configuration to identify the logging level of the category.
	 */
	Set<String> getLoggerPrefixes();

	/**
	 * Identifies special categories which have no {@link #getLoggerPrefixes()} prefix and affect all relevant loggers.
	 * 
	 * @return {@code true} if the category is universal, otherwise {@code false}.
	 */
	default boolean isUniversal() {
		// A category with no prefixes matches everything, so emptiness itself is the universal
		// marker.
		return getLoggerPrefixes().isEmpty();
	}

	/**
	 * Maps into a collection of all specific log categories, which have at least one prefix in library or own
	 * implementation .
	 * 
	 * @return A set of specific log categories. Maybe empty, if all categories are generically only.
	 */
	static <C extends Enum<C> & ILoggingCategory> EnumSet<C> specificCategories(Class<C> categoriesClass) {
		// Returns a new mutable set per call, so callers may change it freely. For
		// EMelnevoBuildLoggingCategory the result is {OTHER}.
		EnumSet<C> categories = EnumSet.allOf(categoriesClass);
		categories.removeIf(category -> category.isUniversal());
		return categories;
	}

}
