package com.melnevo.cli.logging;

import java.util.Set;

/**
 * Represents the collection of defined logging options available within the system. It includes categories for debug
 * and trace logging.
 */
public interface ILoggingOptions<C extends Enum<C> & ILoggingCategory> {

	/**
	 * Specific categories to enable debug logging for.
	 */
	Set<C> getDebugCategories();

	/**
	 * Specific categories to enable trace logging for.
	 */
	Set<C> getTraceCategories();

}
