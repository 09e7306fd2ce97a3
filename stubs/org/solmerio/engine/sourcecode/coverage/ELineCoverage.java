// Small replacement of the maker's engine enum ELineCoverage for this program.
package org.solmerio.engine.sourcecode.coverage;

/**
 * The coverage of a single line, from the best to the worst.
 */
public enum ELineCoverage {

	/** The line was fully covered. */
	FULLY_COVERED,

	/** The line was covered, but not all of its branches were taken. */
	PARTIALLY_COVERED,

	/** The line is coverable, but was not covered. */
	NOT_COVERED
}
