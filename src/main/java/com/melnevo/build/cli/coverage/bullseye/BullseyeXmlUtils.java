package com.melnevo.build.cli.coverage.bullseye;

import org.jspecify.annotations.NonNull;
import org.xml.sax.Attributes;

/**
 * Utility class for common XML operations in Bullseye coverage processing
 */
public class BullseyeXmlUtils {
	static final String FOLDER_TAG = "folder";
	static final String SOURCE_TAG = "src";
	static final String FUNCTION_TAG = "fn";
	static final String PROBE_TAG = "probe";
	static final String BLOCK_TAG = "block";
	static final String FUNCTION_COVERAGE_ATTRIBUTE = "fn_cov";
	static final String CONDITIONAL_COVERAGE_ATTRIBUTE = "cd_cov";
	static final String DECISION_COVERAGE_ATTRIBUTE = "d_cov";

	/** Checks if a tag is relevant for path building. */
	public static boolean isPathRelevantTag(String tagName) {
		// Only these tags add path segments and are trimmed when nothing inside them was kept.
		return FOLDER_TAG.equals(tagName) || SOURCE_TAG.equals(tagName) || FUNCTION_TAG.equals(tagName);
	}

	/**
	 * Checks if the current function has zero function, condition and decision coverage.
	 */
	public static boolean hasZeroCoverage(Attributes attributes) {
		// All three must be exactly "0". A missing attribute counts as covered, so fn_cov="0" with
		// no d_cov keeps the function.
		return "0".equals(attributes.getValue(FUNCTION_COVERAGE_ATTRIBUTE))
				&& "0".equals(attributes.getValue(CONDITIONAL_COVERAGE_ATTRIBUTE))
				&& "0".equals(attributes.getValue(DECISION_COVERAGE_ATTRIBUTE));
	}

	protected static @NonNull String buildPathSegment(String localName, Attributes attributes) {
		// A missing name attribute yields "fn:null", and same-named siblings share one path.
		String name = attributes.getValue("name");
		return localName + ":" + name;
	}
}
