// Small replacement of the maker's engine enum ETestExecutionResult for this program.
package org.solmerio.engine.index.shared.tests;

/**
 * The result of a test execution, as given for a test in its metadata.json.
 */
public enum ETestExecutionResult {

	/** The test passed. */
	PASSED,

	/** The test was ignored. */
	IGNORED,

	/** The test was skipped. */
	SKIPPED,

	/** The test failed. */
	FAILURE,

	/** The test could not be executed because of an error. */
	ERROR
}
