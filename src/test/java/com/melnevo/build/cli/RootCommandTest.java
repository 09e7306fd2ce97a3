/*
 * Calls the program's main entry for help, version and a coverage run that must fail, and checks
 * what is printed by capturing System.out and System.err into one buffer. System exit is prevented
 * once for the whole class, before any test calls main. The failing run is done twice, without and
 * with --stacktrace. Only the second output may hold the Jackson exception and the INFO line of
 * the context logger.
 */
package com.melnevo.build.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the start of the program: help, version and stack traces on request. */
class RootCommandTest {

	@TempDir
	Path tempDir;

	@BeforeAll
	static void preventExit() {
		ExitHelper.preventSystemExit();
	}

	@Test
	void printsHelpAndVersion() {
		String help = capture(() -> RootCommand.main("--help"));
		assertTrue(help.contains("Usage: melnevo-build"), help);
		assertTrue(help.contains("binarysize"), help);
		String version = capture(() -> RootCommand.main("--version"));
		// The whole output must be the program name, a three-part numeric version and one line
		// break, e.g. "melnevo-build 1.2.3\n".
		assertTrue(version.matches("melnevo-build \\d+\\.\\d+\\.\\d+\\R"), version);
	}

	@Test
	void printsStackTraceOnlyWhenRequested() throws IOException {
		Path test = Files.createDirectories(tempDir.resolve("tests/t1/LCOV"));
		Files.writeString(test.resolve("a.info"), "SF:a.c\nDA:1,1\nend_of_record\n");
		// The LCOV data itself is valid; the malformed metadata.json in the test folder above it
		// is what makes the run fail with a parse error.
		Files.writeString(test.getParent().resolve("metadata.json"), "{not json");
		String input = tempDir.resolve("tests").toString();

		String withoutTrace = runFailing("coverage", "testwise", "-i", input, "-o", tempDir.resolve("a.json").toString());
		assertFalse(withoutTrace.contains("JsonParseException"), withoutTrace);

		String withTrace = runFailing("coverage", "testwise", "-i", input, "-o", tempDir.resolve("b.json").toString(),
				"--stacktrace");
		// The context logger logs on INFO only once some logging category is enabled, so this line
		// shows that --stacktrace enabled one.
		assertTrue(withTrace.contains("INFO #PICOCLI_LOGGER_CONTEXT melnevo-build"), withTrace);
		assertTrue(withTrace.contains("com.fasterxml.jackson.core.JsonParseException"), withTrace);
	}

	/** Runs the program with the given arguments, expecting it to fail, and returns what it logged. */
	private static String runFailing(String... args) {
		TestwiseCoverageReportGenerator.reset();
		// The RuntimeException escapes main and is caught by assertThrows inside the capture, so
		// the buffer holds everything logged before the failure.
		return capture(() -> assertThrows(RuntimeException.class, () -> RootCommand.main(args)));
	}

	/** Returns what the action writes to System.out and System.err. */
	private static String capture(Runnable action) {
		PrintStream originalOut = System.out;
		PrintStream originalErr = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capturing = new PrintStream(buffer, true);
		System.setOut(capturing);
		System.setErr(capturing);
		try {
			action.run();
		} finally {
			System.setOut(originalOut);
			System.setErr(originalErr);
		}
		return buffer.toString();
	}
}
