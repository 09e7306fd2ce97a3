package com.melnevo.build.cli.coverage.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.RootCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the command {@code coverage compact} on LCOV reports. */
class CompactCommandTest {

	@TempDir
	Path tempDir;

	@BeforeAll
	static void preventExit() {
		// Turns the program's exit into an exception that assertThrows can catch.
		ExitHelper.preventSystemExit();
	}

	@Test
	void mergesReportsFromFilesAndFolders() throws IOException {
		// none.c has no hit line, so it appears only when uncovered lines are requested.
		Path fileReport = Files.writeString(tempDir.resolve("a.info"), """
				SF:a.c
				DA:1,1
				DA:2,0
				DA:3,4
				BRDA:3,0,0,1
				BRDA:3,0,1,-
				DA:4,0
				end_of_record
				SF:none.c
				DA:7,0
				end_of_record
				""");
		Path folder = Files.createDirectories(tempDir.resolve("reports"));
		Files.writeString(folder.resolve("b.info"), "SF:a.c\nDA:2,3\nDA:4,0\nend_of_record\n");

		assertEquals("{\"version\":1,\"files\":[{\"filePath\":\"a.c\",\"fullyCoveredLines\":[\"1-2\"],"
				+ "\"partiallyCoveredLines\":[3],\"probes\":[]}]}", compact(false, fileReport, folder));
		assertEquals("{\"version\":1,\"files\":[{\"filePath\":\"a.c\",\"fullyCoveredLines\":[\"1-2\"],"
				+ "\"partiallyCoveredLines\":[3],\"uncoveredLines\":[4],\"probes\":[]},"
				+ "{\"filePath\":\"none.c\",\"fullyCoveredLines\":[],\"uncoveredLines\":[7],\"probes\":[]}]}",
				compact(true, fileReport, folder));
	}

	/**
	 * Hits of a line are summed within a record, a taken branch leaves a line fully covered, a branch of a line
	 * without hits does not make it partially covered, and records of the same file merge line by line into the best
	 * coverage, in either order.
	 */
	@Test
	void appliesLcovRulesAndMergesLines() throws IOException {
		// Expected per line: 1 sums 2+0 hits and ignores the checksum field, so it is full. 2 has
		// a taken branch and is full. 3 has a branch taken 0 times and is partial. 4 has no hits
		// and is uncovered. 5 (partial, then full) and 6 (full, then partial) both merge to full.
		// 7 (uncovered, then partial) merges to partial.
		Path report = Files.writeString(tempDir.resolve("r.info"), """
				TN:
				SF:r.c
				DA:1,2,cafe
				DA:1,0
				DA:2,1
				BRDA:2,0,0,1
				DA:3,1
				BRDA:3,0,0,0
				DA:4,0
				BRDA:4,0,0,-
				DA:5,1
				BRDA:5,0,0,-
				DA:6,1
				DA:7,0
				end_of_record
				SF:r.c
				DA:5,1
				DA:6,1
				BRDA:6,0,0,-
				DA:7,1
				BRDA:7,0,0,0
				end_of_record
				""");

		assertEquals("{\"version\":1,\"files\":[{\"filePath\":\"r.c\",\"fullyCoveredLines\":[\"1-2\",\"5-6\"],"
				+ "\"partiallyCoveredLines\":[3,7],\"uncoveredLines\":[4],\"probes\":[]}]}", compact(true, report));
	}

	@Test
	void refusesOtherFormatsAndExistingOutput() throws IOException {
		Path report = Files.writeString(tempDir.resolve("a.info"), "SF:a.c\nDA:1,1\nend_of_record\n");
		Path output = tempDir.resolve("jacoco.json");
		// The log names the refused format, and no output file is created.
		String log = runFailing("coverage", "compact", "-f", "JACOCO", "-i", report.toString(), "-o", output.toString());
		assertTrue(log.contains("Coverage format JACOCO"), log);
		assertFalse(Files.exists(output));

		Path existing = Files.writeString(tempDir.resolve("existing.json"), "old");
		// An existing output is refused and left unchanged.
		assertThrows(RuntimeException.class, () -> RootCommand.main("coverage", "compact", "-f", "LCOV", "-i",
				report.toString(), "-o", existing.toString()));
		assertEquals("old", Files.readString(existing));
	}

	/**
	 * Runs {@code coverage compact -f LCOV} with the given inputs (each after {@code -i}) and the option {@code -u} if
	 * requested, and returns the report it wrote.
	 */
	private String compact(boolean includeUncoveredLines, Path... inputs) throws IOException {
		// The name depends on the flag, so two calls in one test don't run into the refusal of an
		// existing output.
		Path output = tempDir.resolve("compact" + includeUncoveredLines + ".json");
		List<String> args = new ArrayList<>(List.of("coverage", "compact", "-f", "LCOV", "-o", output.toString()));
		for (Path input : inputs) {
			args.addAll(List.of("-i", input.toString()));
		}
		if (includeUncoveredLines) {
			args.add("-u");
		}
		RootCommand.main(args.toArray(String[]::new));
		return Files.readString(output);
	}

	/** Runs the program with the given arguments, expecting it to fail, and returns what it wrote to System.err. */
	private static String runFailing(String... args) {
		// System.err is restored in finally, so a failed assertion doesn't leave later tests
		// writing into the buffer.
		PrintStream originalErr = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			assertThrows(RuntimeException.class, () -> RootCommand.main(args));
		} finally {
			System.setErr(originalErr);
		}
		return buffer.toString();
	}
}
