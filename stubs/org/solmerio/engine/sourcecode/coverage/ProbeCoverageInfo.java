// Small replacement of the maker's engine class ProbeCoverageInfo for this program.
package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.List;

/**
 * The probe coverage of a single file. The coverage formats that this program parses give no probes, so it is
 * always empty here.
 */
public class ProbeCoverageInfo {

	/** The covered probes. */
	private final List<String> probes = new ArrayList<>();

	/**
	 * Creates an empty probe coverage.
	 *
	 * @param unusedOption
	 *            an option of the maker's library that nothing in this program depends on; it is ignored.
	 */
	public ProbeCoverageInfo(boolean unusedOption) {
		// nothing to do
	}

	/** Returns the covered probes. */
	public List<String> getProbes() {
		return probes;
	}
}
