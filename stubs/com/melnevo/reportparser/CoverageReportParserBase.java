// Small replacement of the maker's report parser library class CoverageReportParserBase for this program.
package com.melnevo.reportparser;

import com.melnevo.reportparser.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/**
 * Base class of the parsers of coverage reports.
 */
public abstract class CoverageReportParserBase {

	/** Parses the given coverage report and adds the coverage it holds to the given retriever. */
	public abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;
}
