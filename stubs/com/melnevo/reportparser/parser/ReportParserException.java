// Small replacement of the maker's report parser library class ReportParserException for this program.
package com.melnevo.reportparser.parser;

/**
 * Thrown if a coverage report cannot be parsed.
 */
public class ReportParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Creates the exception with the given message and cause. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
