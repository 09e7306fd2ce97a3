// Small replacement of the maker's report parser library class MelnevoCompactCoverageReport for this program.
package com.melnevo.reportparser.model;

import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * A report in the Melnevo Compact Coverage format: the line coverage of each file.
 *
 * @param version
 *            the version of the report format
 * @param files
 *            the coverage of each file
 */
public record MelnevoCompactCoverageReport(int version, List<CompactCoverageFileInfo> files) {

	/**
	 * The coverage of a single file.
	 *
	 * @param filePath
	 *            the path of the file
	 * @param fullyCoveredLines
	 *            the fully covered lines
	 * @param partiallyCoveredLines
	 *            the partially covered lines, or {@code null} if not given
	 * @param uncoveredLines
	 *            the uncovered lines, or {@code null} if not given
	 * @param probes
	 *            the covered probes
	 */
	public record CompactCoverageFileInfo(String filePath, CompactLines fullyCoveredLines,
			CompactLines partiallyCoveredLines, CompactLines uncoveredLines, List<String> probes) {
	}
}
