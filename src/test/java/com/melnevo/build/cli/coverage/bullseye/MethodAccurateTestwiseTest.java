package com.melnevo.build.cli.coverage.bullseye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.RootCommand;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the command {@code coverage testwise -m}: method-accurate coverage read from Bullseye XML reports. */
class MethodAccurateTestwiseTest {

	/** A Bullseye XML report with executed functions, a function without coverage and a folder without coverage. */
	private static String report;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void preventExitAndReadReport() throws IOException {
		// Turns the program's exit into an exception, so failing runs can be checked with
		// assertThrows and the test JVM keeps running.
		ExitHelper.preventSystemExit();
		// Resolved next to this class. RawTestwiseCommandTest loads the same file by its absolute
		// path.
		try (InputStream stream = MethodAccurateTestwiseTest.class.getResourceAsStream("report.xml")) {
			report = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@BeforeEach
	void writeTests() throws IOException {
		writeTest("tests/a", "suite/testA", report);
		// testB covers main() differently, through the other branch of its decision
		writeTest("tests/b", "suite/testB", report.replace("event=\"true\"", "event=\"full\""));
	}

	@Test
	void marksLineOfEachExecutedFunction() throws IOException {
		Path output = run("-m");

		// The other branch event in testB doesn't change which functions ran, so both tests mark
		// the same two lines and unused() adds none.
		assertEquals("{suite/testA={src/main.cpp=[3], src/util/util.cpp=[10]}, "
				+ "suite/testB={src/main.cpp=[3], src/util/util.cpp=[10]}}", coverageByTest(output).toString());
	}

	@Test
	void leavesOutFunctionsCoveredAsInBaselineAndRefusesBullseyeWithoutMethodAccuracy() throws IOException {
		// Kept outside tests/, so the baseline is only subtracted and is never read as a test.
		writeTest("baseline", "suite/baseline", report);

		Path output = run("-m", "-s", tempDir.resolve("baseline").toString());
		// testA matches the baseline exactly and keeps nothing. testB keeps only main(), whose
		// decision event differs.
		assertEquals("{suite/testA={}, suite/testB={src/main.cpp=[3]}}", coverageByTest(output).toString());

		// Without -m the Bullseye reports are refused.
		assertThrows(RuntimeException.class, () -> run());
	}

	/** Writes a test folder with its metadata.json and one Bullseye report. */
	private void writeTest(String folder, String uniformPath, String content) throws IOException {
		Path formatFolder = Files.createDirectories(tempDir.resolve(folder).resolve("BULLSEYE"));
		Files.writeString(formatFolder.resolve("coverage.xml"), content);
		Files.writeString(formatFolder.resolveSibling("metadata.json"), "{\"testInfo\": {\"uniformPath\": \"" +
				uniformPath + "\", \"result\": \"PASSED\", \"duration\": 1.5}}");
	}

	/** Runs the command over the folder tests/ with the given options and returns the path of the output file. */
	private Path run(String... options) {
		// A fresh name per run, since the command refuses to overwrite an existing output.
		Path output = tempDir.resolve("out-" + System.nanoTime() + ".json");
		String[] args = new String[6 + options.length];
		System.arraycopy(new String[] {"coverage", "testwise", "-i", tempDir.resolve("tests").toString(), "-o",
				output.toString()}, 0, args, 0, 6);
		System.arraycopy(options, 0, args, 6, options.length);
		// Several runs of main share this JVM, so the generator is reset before each one.
		TestwiseCoverageReportGenerator.reset();
		RootCommand.main(args);
		return output;
	}

	/** Reads a testwise coverage report into the covered lines of each test, by uniform path and file path. */
	private static Map<String, Map<String, String>> coverageByTest(Path output) throws IOException {
		JsonNode report = new ObjectMapper().readTree(output.toFile());
		Map<String, Map<String, String>> coverage = new TreeMap<>();
		// Coverage keys are indexes into the files array, e.g. "0" stands for files[0].path. The
		// TreeMaps keep toString sorted and stable.
		for (JsonNode test : report.get("tests")) {
			Map<String, String> lines = new TreeMap<>();
			test.get("coverage").properties().forEach(entry -> lines.put(
					report.get("files").get(Integer.parseInt(entry.getKey())).get("path").asText(),
					entry.getValue().toString()));
			coverage.put(test.get("uniformPath").asText(), lines);
		}
		return coverage;
	}

	@Test
	void leavesOutTheBaselineTest() throws IOException {
		// This baseline lies inside tests/ and must still not appear as a test.
		writeTest("tests/base", "suite/base", report);

		Path output = run("-m", "-s", tempDir.resolve("tests/base").toString());
		assertEquals("[suite/testA, suite/testB]", coverageByTest(output).keySet().toString());
	}
}
