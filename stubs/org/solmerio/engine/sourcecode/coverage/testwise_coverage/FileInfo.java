// Small replacement of the maker's engine class FileInfo for this program.
package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * A file of a testwise coverage report. The tests refer to it by its index in the report's files.
 */
public class FileInfo {

	/** The path of the file. */
	public final String path;

	/** The coverable lines of the file, or {@code null} if not given. */
	public final CompactLines coverableLines;

	/** Creates a file info. */
	public FileInfo(String path, CompactLines coverableLines) {
		this.path = path;
		this.coverableLines = coverableLines;
	}
}
