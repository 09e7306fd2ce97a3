// Small replacement of the maker's engine class TestwiseCoverageReport for this program.
package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import java.util.List;

/**
 * A testwise coverage report: the covered lines of each test.
 */
public class TestwiseCoverageReport {

	/** The version of the report format. */
	public final int version;

	/** Whether the report holds only some of the tests, so that tests missing from it are kept. */
	public final boolean partial;

	/** Whether the report holds method-accurate coverage only. */
	public final boolean methodAccurate;

	/** The files of the report; the tests refer to them by index. */
	public final List<FileInfo> files;

	/** The tests of the report. */
	public final List<TestInfo> tests;

	/** Creates a report. */
	public TestwiseCoverageReport(int version, boolean partial, boolean methodAccurate, List<FileInfo> files,
			List<TestInfo> tests) {
		this.version = version;
		this.partial = partial;
		this.methodAccurate = methodAccurate;
		this.files = files;
		this.tests = tests;
	}
}
