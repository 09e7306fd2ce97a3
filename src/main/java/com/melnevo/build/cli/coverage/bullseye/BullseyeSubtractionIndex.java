package com.melnevo.build.cli.coverage.bullseye;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.jspecify.annotations.Nullable;

/**
 * Builds a simplified coverage index for efficient test coverage subtraction.
 */
public abstract class BullseyeSubtractionIndex {

	/**
	 * Hashmap that maps function paths to the coverage of this function in the test to subtract
	 */
	private final Map<String, FunctionCoverageInfo> subtractIndex = new HashMap<>();

	/**
	 * buildSubtractionIndex runs inside this constructor, before subclass field initializers, so
	 * implementations may only rely on state declared here.
	 */
	public BullseyeSubtractionIndex(@Nullable TestInfo testInfoToSubtract) throws Exception {
		// Null, missing or empty content leaves the index empty, so no function is ever
		// subtracted.
		if (testInfoToSubtract != null && testInfoToSubtract.content != null && !testInfoToSubtract.content.isEmpty()) {
			buildSubtractionIndex(testInfoToSubtract.content);
		}
	}

	@VisibleForTesting
	public abstract void buildSubtractionIndex(String testInfoToSubtract) throws Exception;

	/**
	 * Checks if the given function should be subtracted from the coverage report based on the test to subtract.
	 */
	public boolean shouldFunctionBeSubtracted(String functionPath, SingleFunctionCoverageInfo singleFunctionCoverageInfo) {
		FunctionCoverageInfo subtractFunctionCoverageInfo = subtractIndex.get(functionPath);
		if (subtractFunctionCoverageInfo == null) {
			return false;
		}
		// A function is subtracted only if an entry at the same path has exactly the same probe
		// and block keys.
		return subtractFunctionCoverageInfo.shouldFunctionBeSubtracted(singleFunctionCoverageInfo);
	}

	/**
	 * Adds a function's coverage information to the subtraction index.
	 */
	protected void addToSubtractIndex(String functionPath, SingleFunctionCoverageInfo info) {
		FunctionCoverageInfo functionCoverageInfo = subtractIndex.computeIfAbsent(functionPath, s -> new FunctionCoverageInfo());
		functionCoverageInfo.addSingleFunctionCoverageInfo(info);
	}

}
