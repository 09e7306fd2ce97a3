// Small replacement of the maker's report parser library class CoverageReportParserFactory for this program.
package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates the parser of a coverage format.
 */
public final class CoverageReportParserFactory {

	/**
	 * Returns a parser for reports of the given format.
	 *
	 * @throws ReportParserException
	 *             if this program cannot parse the format; only {@link ECoverageFormat#LCOV} can be parsed.
	 */
	public static CoverageReportParserBase createParser(ECoverageFormat format) throws ReportParserException {
		if (format != ECoverageFormat.LCOV) {
			throw new ReportParserException("Coverage format " + format + " is not supported; only "
					+ ECoverageFormat.LCOV + " reports can be parsed.");
		}
		return new LcovCoverageParser();
	}

	private CoverageReportParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
