// Small replacement of the maker's report parser library's LCOV parser for this program.
package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.CoverageReportParserBase;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses LCOV tracefiles. A record of a file starts with {@code SF:<path>} and ends with {@code end_of_record}; in
 * between, {@code DA:<line>,<hits>[,<checksum>]} gives the hits of a line and
 * {@code BRDA:<line>,<block>,<branch>,<taken>} a branch of a line, which was not taken if {@code taken} is {@code -}
 * or 0. A line with 0 hits is not covered, a line with hits and an untaken branch partially covered and any other
 * line fully covered. All other lines of the report are ignored.
 */
/* package */ class LcovCoverageParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		String filePath = null;
		Map<Integer, Long> hitsByLine = new LinkedHashMap<>();
		Set<Integer> linesWithUntakenBranch = new HashSet<>();

		for (String line : report.lines().map(String::strip).toList()) {
			try {
				if (line.startsWith("SF:")) {
					filePath = line.substring("SF:".length());
				} else if (line.startsWith("DA:")) {
					String[] values = line.substring("DA:".length()).split(",");
					hitsByLine.merge(Integer.parseInt(values[0]), Long.parseLong(values[1]), Long::sum);
				} else if (line.startsWith("BRDA:")) {
					String[] values = line.substring("BRDA:".length()).split(",");
					String taken = values[3];
					if (taken.equals("-") || Long.parseLong(taken) == 0) {
						linesWithUntakenBranch.add(Integer.parseInt(values[0]));
					}
				} else if (line.equals("end_of_record")) {
					LineCoverageInfo lineCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(filePath);
					hitsByLine.forEach((lineNumber, hits) -> lineCoverage.addLineCoverage(lineNumber,
							getLineCoverage(hits, linesWithUntakenBranch.contains(lineNumber))));
					filePath = null;
					hitsByLine.clear();
					linesWithUntakenBranch.clear();
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new ReportParserException("Invalid line in LCOV report: " + line, e);
			}
		}
	}

	/** Returns the coverage of a line with the given hits. */
	private static ELineCoverage getLineCoverage(long hits, boolean hasUntakenBranch) {
		if (hits == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		if (hasUntakenBranch) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}
}
