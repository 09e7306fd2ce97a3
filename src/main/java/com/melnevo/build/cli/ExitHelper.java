package com.melnevo.build.cli;

import com.google.common.annotations.VisibleForTesting;

public class ExitHelper {

	private static boolean EXIT_ON_INVOCATION = true;

	/**
	 * Exits the current program, either by returning or by terminating the JVM,
	 * depending on whether the code is running in a unit test. This
	 * functionality exists to allow testing of error-cases within the unit
	 * tests.
	 */
	public static void exit(int code) {
		// Tests clear this flag so that a zero code returns normally and any other code throws,
		// letting error paths be checked without ending the JVM.
		if (EXIT_ON_INVOCATION) {
			System.exit(code);
		} else if (code != 0) {
			throw new RuntimeException(
					"Program exited with a non-zero code. This should only appear in test cases.");
		}
	}

	@VisibleForTesting
	public static void preventSystemExit() {
		EXIT_ON_INVOCATION = false;
	}

}
