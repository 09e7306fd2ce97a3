// Small replacement of the maker's engine class LineCoverageInfo for this program.
package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * The line coverage of a single file. Each line keeps the best coverage it was given: fully covered over partially
 * covered over not covered.
 */
public class LineCoverageInfo {

	/** The fully covered lines. */
	private final CompactLines fullyCoveredLines = new CompactLines();

	/** The partially covered lines, none of which is fully covered. */
	private final CompactLines partiallyCoveredLines = new CompactLines();

	/** The uncovered lines, none of which is fully or partially covered. */
	private final CompactLines uncoveredLines = new CompactLines();

	/**
	 * Creates an empty line coverage.
	 *
	 * @param unusedOption
	 *            an option of the maker's library that nothing in this program depends on; it is ignored.
	 */
	public LineCoverageInfo(boolean unusedOption) {
		// nothing to do
	}

	/** Adds the given coverage for the given line, unless the line already has a better coverage. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		switch (coverage) {
		case FULLY_COVERED -> {
			fullyCoveredLines.add(line);
			partiallyCoveredLines.remove(line);
			uncoveredLines.remove(line);
		}
		case PARTIALLY_COVERED -> {
			if (!fullyCoveredLines.contains(line)) {
				partiallyCoveredLines.add(line);
				uncoveredLines.remove(line);
			}
		}
		case NOT_COVERED -> {
			if (!fullyCoveredLines.contains(line) && !partiallyCoveredLines.contains(line)) {
				uncoveredLines.add(line);
			}
		}
		}
	}

	/** Adds the coverage of all lines of the given line coverage, line by line as {@link #addLineCoverage}. */
	public void addAll(LineCoverageInfo other) {
		fullyCoveredLines.addAll(other.fullyCoveredLines);
		partiallyCoveredLines.addAll(other.partiallyCoveredLines);
		partiallyCoveredLines.removeAll(fullyCoveredLines);
		uncoveredLines.addAll(other.uncoveredLines);
		uncoveredLines.removeAll(fullyCoveredLines);
		uncoveredLines.removeAll(partiallyCoveredLines);
	}

	/** Returns a new set of the fully covered lines. */
	public CompactLines getFullyCoveredLines() {
		return union(fullyCoveredLines);
	}

	/** Returns a new set of the partially covered lines. */
	public CompactLines getPartiallyCoveredLines() {
		return union(partiallyCoveredLines);
	}

	/** Returns a new set of the uncovered lines. */
	public CompactLines getUncoveredLines() {
		return union(uncoveredLines);
	}

	/** Returns a new set of the covered lines, whether fully or partially covered. */
	public CompactLines getCoveredLines() {
		return union(fullyCoveredLines, partiallyCoveredLines);
	}

	/** Returns a new set of all coverable lines: the covered and the uncovered ones. */
	public CompactLines getAllCoverableLines() {
		return union(fullyCoveredLines, partiallyCoveredLines, uncoveredLines);
	}

	/** Returns the number of covered lines, whether fully or partially covered. */
	public int getCoveredLineCount() {
		return fullyCoveredLines.size() + partiallyCoveredLines.size();
	}

	/** Returns a new set holding the lines of all given sets. */
	private static CompactLines union(CompactLines... lineSets) {
		CompactLines union = new CompactLines();
		for (CompactLines lines : lineSets) {
			union.addAll(lines);
		}
		return union;
	}
}
