package com.melnevo.build.cli.coverage.bullseye;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Holds all distinct coverage variants recorded under one function path. A report function matches
 * if its key set equals any of them.
 */
public class FunctionCoverageInfo {

	private final Set<SingleFunctionCoverageInfo> coverageInfos = new HashSet<>();

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FunctionCoverageInfo other)) {
			return false;
		}

		return Objects.equals(coverageInfos, other.coverageInfos);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(coverageInfos);
	}

	/**
	 * Checks whether the function should be subtracted from the report, i.e. whether the same coverage was recorded
	 * for it in the test to subtract.
	 */
	public boolean shouldFunctionBeSubtracted(SingleFunctionCoverageInfo functionToCheck) {
		return coverageInfos.contains(functionToCheck);
	}
	
	public void addSingleFunctionCoverageInfo(SingleFunctionCoverageInfo singleFunctionCoverageInfo) {
		coverageInfos.add(singleFunctionCoverageInfo);
	}
}
