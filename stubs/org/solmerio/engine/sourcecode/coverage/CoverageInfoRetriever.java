// Small replacement of the maker's engine class CoverageInfoRetriever for this program.
package org.solmerio.engine.sourcecode.coverage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the coverage that coverage report parsers find, per file path.
 */
public class CoverageInfoRetriever {

	/** The line coverage per file path, in the order in which the files were first met. */
	private final Map<String, LineCoverageInfo> lineCoverage = new LinkedHashMap<>();

	/** The probe coverage per file path. */
	private final Map<String, ProbeCoverageInfo> probeCoverage = new LinkedHashMap<>();

	/**
	 * Creates an empty retriever.
	 *
	 * @param unusedOption
	 *            an option of the maker's library that nothing in this program depends on; it is ignored.
	 */
	public CoverageInfoRetriever(boolean unusedOption) {
		// nothing to do
	}

	/** Returns the line coverage per file path. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		return lineCoverage;
	}

	/** Returns the probe coverage per file path. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Returns the line coverage of the given file path, creating an empty one if there is none yet. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String filePath) {
		return lineCoverage.computeIfAbsent(filePath, path -> new LineCoverageInfo(false));
	}
}
