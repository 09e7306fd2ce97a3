// Small replacement of the maker's report parser library enum ECoverageFormat for this program.
package com.melnevo.reportparser.parser;

/**
 * The formats of coverage reports. Of these, this program parses {@link #LCOV} only.
 */
public enum ECoverageFormat {

	/** Clover XML reports. */
	CLOVER,

	/** Cobertura XML reports. */
	COBERTURA,

	/** Melnevo Compact Coverage reports. */
	MELNEVO_COMPACT_COVERAGE,

	/** CTC++ reports. */
	CTC,

	/** gcov reports. */
	GCOV,

	/** dotCover reports. */
	DOT_COVER,

	/** Go coverage profiles. */
	GOLANG_COVERAGE,

	/** IEC coverage reports. */
	IEC_COVERAGE,

	/** JaCoCo XML reports. */
	JACOCO,

	/** JLink CSV reports. */
	JLINK_CSV,

	/** Lauterbach TRACE32 reports. */
	LAUTERBACH_TRACE32,

	/** LCOV tracefiles. */
	LCOV,

	/** LLVM coverage reports. */
	LLVM,

	/** Reports of the simple coverage format. */
	SIMPLE,

	/** Visual Studio coverage reports. */
	VS_COVERAGE,

	/** Xcode coverage reports. */
	XCODE
}
