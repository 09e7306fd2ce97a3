// Small replacement of the maker's report parser library class UnsynchronizedStringReader for this program.
package com.melnevo.reportparser.utils;

import java.io.Reader;

/**
 * A {@link Reader} over a string that, unlike {@link java.io.StringReader}, takes no lock when reading.
 */
public class UnsynchronizedStringReader extends Reader {

	/** The string to read. */
	private final String content;

	/** The index of the next character to read. */
	private int position = 0;

	/** Creates a reader over the given string. */
	public UnsynchronizedStringReader(String content) {
		this.content = content;
	}

	@Override
	public int read(char[] buffer, int offset, int length) {
		if (position >= content.length()) {
			return -1;
		}
		int count = Math.min(length, content.length() - position);
		content.getChars(position, position + count, buffer, offset);
		position += count;
		return count;
	}

	@Override
	public void close() {
		// nothing to release
	}
}
