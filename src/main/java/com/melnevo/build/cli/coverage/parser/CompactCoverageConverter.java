/*
 * Builds a compact coverage report, with one entry per source file, from a CoverageInfoRetriever's
 * line and probe coverage. convertToCompactReport walks the union of file paths that have line or
 * probe data in sorted order and, when asked, drops files without any coverage. createFileInfo
 * turns each remaining file's data into an entry and sets empty optional fields to null.
 */
package com.melnevo.build.cli.coverage.parser;

import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Converts coverage information from a {@link CoverageInfoRetriever} to the {@link MelnevoCompactCoverageReport} format.
 */
public class CompactCoverageConverter {

	/**
	 * Converts the coverage information from a {@link CoverageInfoRetriever} to a {@link MelnevoCompactCoverageReport}.
	 *
	 * @param coverageInfoRetriever    The coverage information retriever containing all coverage data
	 * @param includeUncoveredLines    Whether to include uncovered lines and files without coverage in the report
	 * @return A report containing all coverage data
	 */
	public static MelnevoCompactCoverageReport convertToCompactReport(CoverageInfoRetriever coverageInfoRetriever,
																		boolean includeUncoveredLines) {
		// A file with probes but no line data, or the reverse, still gets an entry, because
		// createFileInfo defaults the missing side to an empty info.
		Set<String> coveredFilePaths = CollectionUtils.unionSet(
				coverageInfoRetriever.getAllLineCoverage().keySet(),
				coverageInfoRetriever.getAllProbeCoverage().keySet()
		);

		// Sorting makes the output order depend only on the paths, not on the set's iteration
		// order; for example, b.c and a.c come out as a.c, b.c.
		List<String> sortedCoveredFilePaths = coveredFilePaths.stream().sorted().toList();
		List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> fileCoverageInfos = new ArrayList<>();

		for (String coveredFilePath : sortedCoveredFilePaths) {
			if (!includeUncoveredLines && !hasCoverageInformation(coverageInfoRetriever, coveredFilePath)) {
				continue;
			}

			MelnevoCompactCoverageReport.CompactCoverageFileInfo fileInfo =
					createFileInfo(coveredFilePath, coverageInfoRetriever, includeUncoveredLines);
			fileCoverageInfos.add(fileInfo);
		}

		return new MelnevoCompactCoverageReport(1, fileCoverageInfos);
	}

	/**
	 * A file counts as covered if it has at least one covered line or a non-empty probe list. A
	 * file that has only uncovered lines returns false.
	 */
	private static boolean hasCoverageInformation(CoverageInfoRetriever coverageInfoRetriever, String coveredFilePath) {
		if (coverageInfoRetriever.getAllLineCoverage().containsKey(coveredFilePath) &&
				coverageInfoRetriever.getAllLineCoverage().get(coveredFilePath).getCoveredLineCount() > 0) {
			return true;
		}
		if (coverageInfoRetriever.getAllProbeCoverage().containsKey(coveredFilePath) &&
				!coverageInfoRetriever.getAllProbeCoverage().get(coveredFilePath).getProbes().isEmpty()) {
			return true;
		}
		return false;
	}

	private static MelnevoCompactCoverageReport.CompactCoverageFileInfo createFileInfo(String filePath,
			CoverageInfoRetriever coverageInfoRetriever, boolean includeUncoveredLines) {
		LineCoverageInfo lineCoverage = coverageInfoRetriever.getAllLineCoverage()
				.getOrDefault(filePath, new LineCoverageInfo(false));
		ProbeCoverageInfo probeInfo = coverageInfoRetriever.getAllProbeCoverage()
				.getOrDefault(filePath, new ProbeCoverageInfo(false));

		// Convert empty collections to null for optional fields
		CompactLines partiallyCoveredLines = lineCoverage.getPartiallyCoveredLines();
		if (partiallyCoveredLines.isEmpty()) {
			partiallyCoveredLines = null;
		}

		CompactLines uncoveredLines = lineCoverage.getUncoveredLines();
		// Uncovered lines are dropped when the flag excludes them, so includeUncoveredLines
		// controls both which files appear and whether their uncovered lines are listed.
		if (!includeUncoveredLines || uncoveredLines.isEmpty()) {
			uncoveredLines = null;
		}

		return new MelnevoCompactCoverageReport.CompactCoverageFileInfo(
				filePath,
				lineCoverage.getFullyCoveredLines(),
				partiallyCoveredLines,
				uncoveredLines,
				probeInfo.getProbes()
		);
	}
}
