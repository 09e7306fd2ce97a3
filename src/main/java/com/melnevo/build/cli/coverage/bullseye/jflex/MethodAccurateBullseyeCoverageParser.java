/*
 * Turns a Bullseye report into line coverage through the callbacks of GeneratedBullseyeParser. For
 * each executed function, the element callbacks collect its path, name and elements, and the line
 * callback stores its line. The end callback then marks that line fully covered in the shared
 * CoverageInfoRetriever, unless a given subtraction index says to subtract the function.
 * Per-function state lives in the Parser fields and is reset at each function end.
 */
package com.melnevo.build.cli.coverage.bullseye.jflex;

import com.melnevo.build.cli.coverage.bullseye.BullseyeSubtractionIndex;
import com.melnevo.build.cli.coverage.bullseye.SingleFunctionCoverageInfo;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.utils.UnsynchronizedStringReader;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.jspecify.annotations.Nullable;

public class MethodAccurateBullseyeCoverageParser extends CoverageReportParserBase {

	private final MethodAccurateBullseyeSubtractionIndex subtractionIndex;

	public MethodAccurateBullseyeCoverageParser(@Nullable MethodAccurateBullseyeSubtractionIndex subtractionIndex) {
		this.subtractionIndex = subtractionIndex;
	}

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever) {
		try {
			new Parser(report, coverageInfoRetriever, subtractionIndex).parse();
		} catch (IOException e) {
			// An IOException from the parse is rethrown unchecked, so callers get a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private static class Parser extends GeneratedBullseyeParser {

		private final CoverageInfoRetriever coverageInfoRetriever;
		private final BullseyeSubtractionIndex subtractionIndex;
		private SingleFunctionCoverageInfo currentFunction = null;
		private String currentFunctionPath = null;
		private String currentFunctionName = null;
		private int executedLine = -1;

		public Parser(String report, CoverageInfoRetriever coverageInfoRetriever,
			@Nullable BullseyeSubtractionIndex subtractionIndex) {
			super(new UnsynchronizedStringReader(report));
			this.coverageInfoRetriever = coverageInfoRetriever;
			this.subtractionIndex = subtractionIndex;
		}

		@Override
		protected void handleFunctionElementOfExecutedFunction(String path, String functionName, String functionElement) {
			// The path is kept even without an index, because the end callback needs it to pick
			// the file's line coverage.
			if (currentFunction == null) {
				currentFunctionPath = path;
			}

			// Without an index no elements are collected and currentFunction stays null, so only
			// the path reaches the end callback.
			if (subtractionIndex == null) {
				return;
			}

			if (currentFunction == null) {
				currentFunction = new SingleFunctionCoverageInfo();
				currentFunctionName = functionName;
			}

			currentFunction.addFunctionElement(functionElement);
		}

		@Override
		protected void handleEndOfExecutedFunction() {
			// A function counts unless the index subtracts it, looked up by the key path#name; for
			// example, path src/a.cpp and name f give src/a.cpp#f.
			if (subtractionIndex == null || !subtractionIndex.shouldFunctionBeSubtracted(
				MethodAccurateBullseyeSubtractionIndex.computeFunctionKey(currentFunctionPath, currentFunctionName),
				currentFunction)) {
				LineCoverageInfo lineCoverageForCurrentFile = coverageInfoRetriever.getOrCreateLineCoverageInfo(
					currentFunctionPath);
				// executedLine holds the last line reported for this function, or -1 if no line
				// callback came first.
				lineCoverageForCurrentFile.addLineCoverage(executedLine, ELineCoverage.FULLY_COVERED);
			}

			// Resetting every field makes the next function's first element start a new collection
			// instead of appending to this one.
			currentFunction = null;
			currentFunctionName = null;
			currentFunctionPath = null;
			executedLine = -1;
		}

		@Override
		protected void handleLineOfExecutedFunction(int line) {
			executedLine = line;
		}
	}
}
