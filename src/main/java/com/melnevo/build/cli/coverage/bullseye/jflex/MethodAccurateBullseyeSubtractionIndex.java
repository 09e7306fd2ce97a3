/*
 * Builds a subtraction index from the Bullseye report of the test to subtract. The generated
 * parser's callbacks collect the elements of each executed function, and at its end the function
 * is registered through addToSubtractIndex under the path#name key that the coverage parser later
 * looks up.
 */
package com.melnevo.build.cli.coverage.bullseye.jflex;

import com.melnevo.build.cli.coverage.bullseye.BullseyeSubtractionIndex;
import com.melnevo.build.cli.coverage.bullseye.SingleFunctionCoverageInfo;
import com.melnevo.reportparser.utils.UnsynchronizedStringReader;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.jspecify.annotations.Nullable;

public class MethodAccurateBullseyeSubtractionIndex extends BullseyeSubtractionIndex {

	public MethodAccurateBullseyeSubtractionIndex(@Nullable TestInfo testInfoToSubtract) throws Exception {
		super(testInfoToSubtract);
	}

	/**
	 * Both this index and the coverage parser build their keys here, so changing the format on one
	 * side alone would stop functions from matching.
	 */
	public static String computeFunctionKey(String functionPath, String functionName) {
		return functionPath + "#" + functionName;
	}

	@Override
	public void buildSubtractionIndex(String xmlContent) throws Exception {
		new Parser(xmlContent).parse();
	}

	/**
	 * The class is non-static so that handleEndOfExecutedFunction can register entries on the
	 * enclosing index.
	 */
	private class Parser extends GeneratedBullseyeParser {

		private SingleFunctionCoverageInfo currentFunction = null;
		private String currentFunctionPath = null;
		private String currentFunctionName = null;

		public Parser(String report) {
			super(new UnsynchronizedStringReader(report));
		}

		@Override
		protected void handleFunctionElementOfExecutedFunction(String path, String functionName, String functionElement) {
			// Path and name come from a function's first element; later elements only add to the
			// collection.
			if (currentFunction == null) {
				currentFunction = new SingleFunctionCoverageInfo();
				currentFunctionPath = path;
				currentFunctionName = functionName;
			}

			currentFunction.addFunctionElement(functionElement);
		}

		@Override
		protected void handleEndOfExecutedFunction() {
			MethodAccurateBullseyeSubtractionIndex.this.addToSubtractIndex(
				MethodAccurateBullseyeSubtractionIndex.computeFunctionKey(currentFunctionPath, currentFunctionName),
				currentFunction);

			currentFunction = null;
			currentFunctionName = null;
			currentFunctionPath = null;
		}
	}
}
