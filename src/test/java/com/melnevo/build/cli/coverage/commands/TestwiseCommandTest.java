/*
 * Tests the testwise command on test folders below tests/, each with a metadata.json and a
 * report.info in a format folder. Reports are compared as whole JSON strings, in which files are
 * listed once in "files", coverage maps a file's index to its covered lines, and runs of
 * consecutive lines are written as ranges such as "1-2". Failing runs are checked through the
 * exception and the text written to System.err.
 */
package com.melnevo.build.cli.coverage.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.RootCommand;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the command {@code coverage testwise} on test folders with LCOV reports. */
class TestwiseCommandTest {

	@TempDir
	Path tempDir;

	@BeforeAll
	static void preventExit() {
		ExitHelper.preventSystemExit();
	}

	@Test
	void writesCoverageOfEachTest() throws IOException {
		writeTest("testA", "LCOV", "\"result\": \"PASSED\", \"duration\": 1.5",
				"SF:a.c\nDA:1,1\nDA:2,1\nDA:3,0\nDA:4,0\nend_of_record\nSF:b.c\nDA:5,0\nend_of_record\n");
		writeTest("testB", "LCOV", "\"result\": \"FAILURE\", \"duration\": 2",
				"SF:b.c\nDA:5,2\nend_of_record\nSF:a.c\nDA:3,1\nBRDA:3,0,0,0\nend_of_record\n");
		String tests = "\"tests\":[{\"uniformPath\":\"suite/testA\",\"duration\":1.5,\"result\":\"PASSED\","
				+ "\"coverage\":{\"0\":[\"1-2\"]}},{\"uniformPath\":\"suite/testB\",\"duration\":2.0,"
				+ "\"result\":\"FAILURE\",\"coverage\":{\"0\":[3],\"1\":[5]}}]}";

		assertEquals("{\"version\":2,\"partial\":true,\"methodAccurate\":false,"
				+ "\"files\":[{\"path\":\"a.c\"},{\"path\":\"b.c\"}]," + tests, testwise("plain.json"));
		// With -c -u, partial turns false and each file also lists its coverable lines: 1 to 4 for
		// a.c, 5 for b.c.
		assertEquals("{\"version\":2,\"partial\":false,\"methodAccurate\":false,\"files\":[{\"path\":\"a.c\","
				+ "\"coverableLines\":[\"1-4\"]},{\"path\":\"b.c\",\"coverableLines\":[5]}]," + tests,
				testwise("complete.json", "-c", "-u"));
	}

	@Test
	void refusesUnknownFormatFolderAndExistingOutput() throws IOException {
		writeTest("testA", "LCOV", "\"result\": \"PASSED\", \"duration\": 1", "SF:a.c\nDA:1,1\nend_of_record\n");
		Path existing = Files.writeString(tempDir.resolve("existing.json"), "old");
		// The command must refuse an existing output file and leave its content unchanged.
		assertThrows(RuntimeException.class, () -> RootCommand.main("coverage", "testwise", "-i",
				tempDir.resolve("tests").toString(), "-o", existing.toString()));
		assertEquals("old", Files.readString(existing));

		// A lowercase format folder name is not a known format.
		writeTest("testB", "lcov", "\"result\": \"PASSED\", \"duration\": 1", "SF:a.c\nDA:1,1\nend_of_record\n");
		Path output = tempDir.resolve("out.json");
		// Only tests/testB is read here, so the valid folder of testA does not take part.
		String log = runFailing("coverage", "testwise", "-i", tempDir.resolve("tests/testB").toString(), "-o",
				output.toString());
		// the command exits on purpose instead of failing to look up the format
		assertTrue(log.contains("Program exited with a non-zero code"), log);
		assertTrue(Files.notExists(output));
	}

	/** Writes the folder of the given test below tests/, with a metadata.json and a report in a format folder. */
	private void writeTest(String name, String formatFolder, String metadata, String report) throws IOException {
		Path test = Files.createDirectories(tempDir.resolve("tests").resolve(name).resolve(formatFolder));
		// The report is named report.info whatever the format folder is.
		Files.writeString(test.resolve("report.info"), report);
		Files.writeString(test.resolveSibling("metadata.json"),
				"{\"testInfo\": {\"uniformPath\": \"suite/" + name + "\", " + metadata + "}}");
	}

	/** Runs {@code coverage testwise} over the tests with the given options and returns the report it wrote. */
	private String testwise(String outputName, String... options) throws IOException {
		// Reset before each run so that state from an earlier run in the same JVM does not carry
		// over.
		TestwiseCoverageReportGenerator.reset();
		Path output = tempDir.resolve(outputName);
		String[] args = {"coverage", "testwise", "-i", tempDir.resolve("tests").toString(), "-o", output.toString()};
		RootCommand.main(Stream.concat(Arrays.stream(args), Arrays.stream(options)).toArray(String[]::new));
		return Files.readString(output);
	}

	/** Runs the program with the given arguments, expecting it to fail, and returns what it wrote to System.err. */
	private static String runFailing(String... args) {
		TestwiseCoverageReportGenerator.reset();
		PrintStream originalErr = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.err is redirected to a buffer and restored in finally, even when the assertion
		// fails.
		System.setErr(new PrintStream(buffer, true));
		try {
			assertThrows(RuntimeException.class, () -> RootCommand.main(args));
		} finally {
			System.setErr(originalErr);
		}
		return buffer.toString();
	}

	@Test
	void refusesBaselineWithoutReport() throws IOException {
		// A Bullseye test is needed because the baseline is used with -m.
		writeTest("testA", "BULLSEYE", "\"result\": \"PASSED\", \"duration\": 1", "<BullseyeCoverage/>");
		// The baseline folder has an empty BULLSEYE folder, so it has no report to subtract.
		Path baseline = Files.createDirectories(tempDir.resolve("baseline/BULLSEYE")).getParent();
		Files.writeString(baseline.resolve("metadata.json"), "{\"testInfo\": {\"uniformPath\": \"base\"}}");
		String log = runFailing("coverage", "testwise", "-m", "-i", tempDir.resolve("tests").toString(), "-o",
				tempDir.resolve("out.json").toString(), "-s", baseline.toString());
		// the command exits on purpose instead of failing on the missing report
		assertTrue(log.contains("Program exited with a non-zero code"), log);
	}
}
