/*
 * Tests the raw-testwise command by writing test folders into a temporary directory, each holding
 * a metadata.json and one report below a format folder, running the CLI through RootCommand.main
 * and reading back the packed content of each test. One setup step, run once, blocks System.exit
 * and loads a shared Bullseye XML report. Before each test, testA and testB are written below
 * tests/, with testB's copy having every event="true" turned into event="full". Every run calls
 * TestwiseCoverageReportGenerator.reset() before invoking the command.
 */
package com.melnevo.build.cli.coverage.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.RootCommand;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the command {@code coverage raw-testwise}: packing per-test Bullseye reports, trimmed and subtracted. */
class RawTestwiseCommandTest {

	/** A Bullseye XML report with executed functions, a function without coverage and a folder without coverage. */
	private static String report;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void preventExitAndReadReport() throws IOException {
		// Tests expect a failing command to surface as a RuntimeException they can assert on.
		ExitHelper.preventSystemExit();
		// The path is absolute because the shared report lives in the bullseye package, next to
		// the method-accurate test, not in this class's package.
		try (InputStream stream = RawTestwiseCommandTest.class.getResourceAsStream(
				"/com/melnevo/build/cli/coverage/bullseye/report.xml")) {
			report = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@BeforeEach
	void writeTests() throws IOException {
		// Both folders sit below tests/, the input that run(String...) uses by default.
		writeTest("tests/a", "suite/testA", "BULLSEYE", report);
		// testB covers main() differently, through the other branch of its decision
		writeTest("tests/b", "suite/testB", "BULLSEYE", report.replace("event=\"true\"", "event=\"full\""));
	}

	@Test
	void packsTrimmedBullseyeReports() throws IOException {
		// a report larger than the XML parser's buffer, so that text must be kept apart from what is read later
		String src = report.substring(report.indexOf("<src name=\"main.cpp\""), report.indexOf("<folder name=\"util\""));
		// Repeating the main.cpp element 200 times makes main() appear 200 times, which is counted
		// below.
		writeTest("tests/large", "suite/large", "BULLSEYE", report.replace(src, src.repeat(200)));

		// With -u the output is plain JSON that contentsByTest can read; the compressed default is
		// checked in the next test.
		Path output = run("-u");
		assertEquals("BULLSEYE", new ObjectMapper().readTree(output.toFile()).get("format").asText());

		Map<String, String> contents = contentsByTest(output);
		assertEquals("[suite/large, suite/testA, suite/testB]", contents.keySet().toString());
		String large = contents.get("suite/large");
		// Removing every tag must leave only whitespace; any other text means text from one part
		// of the read ended up elsewhere.
		assertTrue(large.replaceAll("<[^>]*>", "").isBlank(), "text between elements was overwritten");
		assertEquals(200, StringUtils.countMatches(large, "<fn name=\"main()\""));
		String testA = contents.get("suite/testA");
		assertTrue(testA.contains("<fn name=\"main()\""), testA);
		// testA keeps its executed functions and their probes, drops the uncovered unused() and
		// the uncovered lib folder, and still ends with the closing root tag.
		assertTrue(testA.contains("<probe line=\"5\" column=\"9\" kind=\"decision\" event=\"true\"/>"), testA);
		assertTrue(testA.contains("<fn name=\"add(int,int)\""), testA);
		assertFalse(testA.contains("unused()"), testA);
		assertFalse(testA.contains("<folder name=\"lib\""), testA);
		assertTrue(testA.endsWith("</BullseyeCoverage>"), testA);
	}

	@Test
	void compressesSplitsAndKeepsCoverableFunctionsOnRequest() throws IOException {
		// Without -u the file is Base64 of zlib-deflated JSON, which must decode to the same tree
		// as the -u output.
		Path compressed = run();
		byte[] base64 = Files.readAllBytes(compressed);
		try (InputStream inflater = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
			JsonNode decoded = new ObjectMapper().readTree(inflater);
			assertEquals(new ObjectMapper().readTree(run("-u").toFile()), decoded);
		}

		// With this option, functions without coverage such as unused() and dead() are kept.
		String testA = contentsByTest(run("-u", "--include-coverable-functions")).get("suite/testA");
		assertTrue(testA.contains("<fn name=\"unused()\""), testA);
		assertTrue(testA.contains("<fn name=\"dead()\""), testA);

		Path split = tempDir.resolve("split/out.json");
		// With two tests and --split-after 1, the output is written as out-1.json and out-2.json,
		// one test each, and the named path itself is not created.
		run(split, "tests", "-u", "--split-after", "1");
		assertEquals(1, contentsByTest(tempDir.resolve("split/out-1.json")).size());
		assertEquals(1, contentsByTest(tempDir.resolve("split/out-2.json")).size());
		assertFalse(Files.exists(split));
	}

	@Test
	void leavesOutFunctionsCoveredAsInBaselineAndTheBaselineTest() throws IOException {
		// The baseline uses the same report as testA, and its folder is below tests/, so it is
		// also an input.
		writeTest("tests/baseline", "suite/baseline", "BULLSEYE", report);

		Map<String, String> contents = contentsByTest(run("-u", "-s", tempDir.resolve("tests/baseline").toString()));

		// The baseline test is left out, and testA, matching it exactly, keeps no folder; testB
		// keeps only main(), whose decision event differs.
		assertEquals("[suite/testA, suite/testB]", contents.keySet().toString());
		String testA = contents.get("suite/testA");
		assertFalse(testA.contains("<folder"), testA);
		String testB = contents.get("suite/testB");
		assertTrue(testB.contains("<fn name=\"main()\""), testB);
		assertFalse(testB.contains("add(int,int)"), testB);
		assertFalse(testB.contains("util.cpp"), testB);
	}

	@Test
	void packsOtherFormatsUnchangedButRefusesToSubtractThem() throws IOException {
		String lcov = "SF:src/a.c\nDA:1,1\nDA:2,0\nend_of_record\n";
		writeTest("lcov/a", "suite/lcovA", "LCOV", lcov);

		Path output = tempDir.resolve("lcov.json");
		// LCOV content is packed verbatim, with no trimming.
		run(output, "lcov", "-u");
		assertEquals(Map.of("suite/lcovA", lcov), contentsByTest(output));

		writeTest("lcov-baseline", "suite/lcovBaseline", "LCOV", lcov);
		assertThrows(RuntimeException.class, () -> run(tempDir.resolve("refused.json"), "lcov", "-u", "-s",
				tempDir.resolve("lcov-baseline").toString()));
		// The refusal happens before any output file is written.
		assertFalse(Files.exists(tempDir.resolve("refused.json")));
	}

	/** Writes a test folder with its metadata.json and one report in the folder of the given format. */
	private void writeTest(String folder, String uniformPath, String format, String content) throws IOException {
		Path formatFolder = Files.createDirectories(tempDir.resolve(folder).resolve(format));
		// LCOV reports get the .info name, every other format the .xml name.
		String fileName = "LCOV".equals(format) ? "coverage.info" : "coverage.xml";
		Files.writeString(formatFolder.resolve(fileName), content);
		// metadata.json goes in the test folder, beside the format folder.
		Files.writeString(formatFolder.resolveSibling("metadata.json"), "{\"testInfo\": {\"uniformPath\": \"" +
				uniformPath + "\", \"result\": \"PASSED\", \"duration\": 1.5}}");
	}

	/** Runs the command over the folder tests/ with the given options and returns the path of the new output file. */
	private Path run(String... options) {
		// nanoTime gives each call its own file name, since one test may run the command several
		// times.
		Path output = tempDir.resolve("out-" + System.nanoTime() + ".json");
		run(output, "tests", options);
		return output;
	}

	/** Runs the command over the given input folder, writing to the given output. */
	private void run(Path output, String input, String... options) {
		String[] args = new String[6 + options.length];
		System.arraycopy(new String[] {"coverage", "raw-testwise", "-i", tempDir.resolve(input).toString(), "-o",
				output.toString()}, 0, args, 0, 6);
		System.arraycopy(options, 0, args, 6, options.length);
		TestwiseCoverageReportGenerator.reset();
		RootCommand.main(args);
	}

	/** Reads an uncompressed raw testwise report into the content of each test, by uniform path. */
	private static Map<String, String> contentsByTest(Path output) throws IOException {
		// A TreeMap sorts tests by uniform path, so key lists compare as fixed strings.
		Map<String, String> contents = new TreeMap<>();
		for (JsonNode test : new ObjectMapper().readTree(output.toFile()).get("tests")) {
			contents.put(test.get("uniformPath").asText(), test.get("content").asText());
		}
		return contents;
	}

	@Test
	void skipsTestWithoutReport() throws IOException {
		// The test folder has an empty BULLSEYE folder and metadata without result or duration; it
		// must be skipped, not fail the run.
		Path empty = Files.createDirectories(tempDir.resolve("tests/empty/BULLSEYE")).getParent();
		Files.writeString(empty.resolve("metadata.json"), "{\"testInfo\": {\"uniformPath\": \"suite/empty\"}}");

		assertEquals("[suite/testA, suite/testB]", contentsByTest(run("-u")).keySet().toString());
	}
}
