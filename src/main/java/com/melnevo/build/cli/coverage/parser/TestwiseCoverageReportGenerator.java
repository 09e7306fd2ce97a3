/*
 * Builds a Testwise Coverage report from per-test inputs, each a metadata.json plus coverage
 * report files grouped by format. createReport first parses every test's reports into its own
 * TestInfo, turning covered lines into a map keyed by a numeric file index. It then lists the
 * files in index order, so each key points at a position in the file list. The file index map, the
 * file and test lists and the coverable-line aggregate are static and shared by all calls, so they
 * keep growing across createReport calls until reset clears them.
 */
package com.melnevo.build.cli.coverage.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.coverage.bullseye.jflex.MethodAccurateBullseyeCoverageParser;
import com.melnevo.build.cli.coverage.bullseye.jflex.MethodAccurateBullseyeSubtractionIndex;
import com.melnevo.build.cli.coverage.commands.RawTestwiseCommand;
import com.melnevo.build.cli.coverage.commands.TestInput;
import com.melnevo.build.cli.coverage.commands.TestwiseOptionMixin;
import com.melnevo.build.cli.logging.UserLogUtils;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Generates {@link TestwiseCoverageReport}s from testwise coverage.
 */
public class TestwiseCoverageReportGenerator {

	/**
	 * Collects the coverable lines of all tests for the file list; it is written to only when
	 * coverable lines are requested.
	 */
	private static CoverageInfoRetriever aggregatedCoverageRetriever = new CoverageInfoRetriever(true);
	/**
	 * Maps each file path to its position in FILE_INFOS; indices are handed out in order of first
	 * appearance.
	 */
	private static final Map<String, Integer> FILE_INDEX_BY_PATH = new HashMap<>();
	private static final List<FileInfo> FILE_INFOS = new ArrayList<>();
	private static final List<TestInfo> TEST_INFOS = new ArrayList<>();

	/**
	 * Wrapper for the test info read from a metadata.json
	 */
	public record TestNameInfo(@JsonProperty @NonNull TestInfo testInfo) {
		@Override
		@JsonProperty
		public @NonNull TestInfo testInfo() {
			return testInfo;
		}
	}

	/**
	 * Create the report by first building all {@link TestInfo}s including coverage and afterward building all {@link FileInfo}
	 */
	public static TestwiseCoverageReport createReport(List<TestInput> testInputs, boolean isPartial,
													  boolean includeCoverableLines, boolean methodAccurate,
													  String subtractCoverageReport) throws Exception {

		// The order matters: buildFileInfos reads the file indices and coverable lines that
		// buildTestInfos filled in.
		buildTestInfos(testInputs, includeCoverableLines, methodAccurate, subtractCoverageReport);
		buildFileInfos(includeCoverableLines);

		return new TestwiseCoverageReport(2, isPartial, methodAccurate, FILE_INFOS, TEST_INFOS);
	}

	/**
	 * Adds up all the coverage for the tests
	 */
	private static void processCoverageBatch(TestInfo info, Map<String, List<File>> coverageFormatToFiles,
											 boolean includeCoverableLines,
											 boolean methodAccurate,
											 MethodAccurateBullseyeSubtractionIndex subtractionIndex) throws IOException, ReportParserException {
		// One retriever is used per test, so the reports of all its formats and files merge into
		// one set of covered lines.
		CoverageInfoRetriever coverageInfoRetriever = new CoverageInfoRetriever(true);

		for (var coverageFormatToFile : coverageFormatToFiles.entrySet()) {
			CoverageReportParserBase reportParser;
			// BULLSEYE is read here only in method-accurate mode, with the subtraction index.
			// Other folder names become ECoverageFormat constants, which validateCoverageFormats
			// has already checked.
			if (RawTestwiseCommand.BULLSEYE_COVERAGE.equals(coverageFormatToFile.getKey()) && methodAccurate) {
				reportParser = new MethodAccurateBullseyeCoverageParser(subtractionIndex);
			} else {
				reportParser =
						CoverageReportParserFactory.createParser(ECoverageFormat.valueOf(coverageFormatToFile.getKey()));
			}
			for (File file : coverageFormatToFile.getValue()) {
				UserLogUtils.notifyMessage("Converting " + file.getAbsolutePath() + " to coverage...");
				String fileContent = FileSystemUtils.readFileUTF8(file.toPath());
				reportParser.parseCoverageReport(fileContent, coverageInfoRetriever);
			}
			// if coverable lines should be included, aggregate them separately in the aggregatedCoverageRetriever
			if (includeCoverableLines) {
				// The line coverage parsed so far for this test is added into the shared
				// aggregate, which later supplies each file's coverable lines.
				coverageInfoRetriever.getAllLineCoverage().forEach((path, lineCoverage) ->
						aggregatedCoverageRetriever.getOrCreateLineCoverageInfo(path).addAll(lineCoverage));
			}
		}
		TEST_INFOS.add(addCoverageToTestInfo(info, coverageInfoRetriever));
	}

	/**
	 * Builds all {@link TestInfo}s in this report.
	 */
	private static void buildTestInfos(List<TestInput> testInputs, boolean includeCoverableLines,
									   boolean methodAccurate, String subtractCoverageReport) throws Exception {
		// The single format found across all inputs decides whether a subtraction test may be
		// loaded. The index is built even when there is nothing to subtract.
		String format = TestwiseOptionMixin.getPresentCoverageFormat(testInputs);
		var testInfoToSubtract = TestwiseOptionMixin.getTestInfoToSubtract(format, subtractCoverageReport);
		var subtractionIndex = new MethodAccurateBullseyeSubtractionIndex(testInfoToSubtract);

		for (TestInput testInput : testInputs) {
			try {
				validateCoverageFormats(testInput, methodAccurate);
				TestInfo info = extractTestInfoFromMetadataJson(testInput.metadataFile());
				// Tests are matched by uniformPath, so the subtracted test is left out even when
				// it is also found under an --input path.
				if (testInfoToSubtract != null && info.uniformPath.equals(testInfoToSubtract.uniformPath)) {
					// The test whose coverage is subtracted is not included in the report itself
					continue;
				}
				// combine all coverage so we only have to iterate over and add the content of the testInput once
				processCoverageBatch(info, testInput.coverageFormatToFiles(), includeCoverableLines, methodAccurate,
						subtractionIndex);
			} catch (IOException | ReportParserException e) {
				// A failed read or parse of one test logs the stack trace and calls
				// ExitHelper.exit(1) instead of skipping that test.
				UserLogUtils.notifyErrorWithStackTrace("Could not process coverage with test info from metadata" +
		                                                       ".json", e);
				ExitHelper.exit(1);
			}
		}
	}

	/**
	 * Covered lines are stored per file under the file's index as a string. For example, if a.c
	 * was first seen by an earlier test and b.c is new, a.c maps to "0" and b.c to "1". A file
	 * without covered lines still gets an index, and so an entry in the file list, but no coverage
	 * key.
	 */
	private static TestInfo addCoverageToTestInfo(TestInfo info, CoverageInfoRetriever retriever) {
		Map<String, CompactLines> coverage = new HashMap<>();

		for (Map.Entry<String, LineCoverageInfo> entry : retriever.getAllLineCoverage().entrySet()) {
			String filePath = entry.getKey();

			// Add all lines which are covered, regardless of the probes
			CompactLines coveredLines = entry.getValue().getCoveredLines();
			String fileIndex = String.valueOf(getOrCreateNextFileIndex(filePath));
			if (!coveredLines.isEmpty()) {
				coverage.put(fileIndex, coveredLines);
			}
		}
		return copyTestInfoWithTestwiseInformation(info, null, coverage);
	}

	private static void buildFileInfos(boolean includeCoverableLines) {
		// Sorting by index puts each path at the list position equal to its index, which is the
		// position the coverage keys refer to.
		List<String> sortedFilePaths =
				FILE_INDEX_BY_PATH.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).toList();
		for (String filePath : sortedFilePaths) {
			CompactLines coverableLines = null;
			// coverable lines are only included in testwise reports if explicitly specified
			if (includeCoverableLines) {
				coverableLines = aggregatedCoverageRetriever.getOrCreateLineCoverageInfo(filePath).getAllCoverableLines();
			}
			FILE_INFOS.add(new FileInfo(filePath, coverableLines));
		}
	}

	/**
	 * The metadata.json must hold the test under a top-level testInfo property, which Jackson maps
	 * onto the TestNameInfo record.
	 */
	public static TestInfo extractTestInfoFromMetadataJson(File metadata) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		TestNameInfo testNameInfo = mapper.readValue(metadata, TestNameInfo.class);
		return testNameInfo.testInfo;
	}

	private static Integer getOrCreateNextFileIndex(String filePath) {
		// The map size is read before the new key is inserted, so indices run 0, 1, 2 without
		// gaps, and a known path keeps its first index.
		return FILE_INDEX_BY_PATH.computeIfAbsent(filePath, k -> FILE_INDEX_BY_PATH.size());
	}

	/**
	 * Used for resetting the static caches between tests
	 */
	@VisibleForTesting
	public static void reset() {
		aggregatedCoverageRetriever = new CoverageInfoRetriever(true);
		FILE_INDEX_BY_PATH.clear();
		TEST_INFOS.clear();
		FILE_INFOS.clear();
	}

	/**
	 * BULLSEYE folders are accepted only in method-accurate mode; any other folder name must match
	 * an ECoverageFormat constant exactly. Each failed check logs an error and calls
	 * ExitHelper.exit(1).
	 */
	private static void validateCoverageFormats(TestInput testInput, boolean methodAccurate) {
		for (var coverageFormat : testInput.coverageFormatToFiles().keySet()) {
			if (RawTestwiseCommand.BULLSEYE_COVERAGE.equals(coverageFormat)) {
				if (!methodAccurate) {
					String message =
							"Found format folder BULLSEYE. Testwise Coverage reports for are only supported with the option '--method-accurate'. If line coverage is required, use a Raw Testwise " +
									"Coverage report instead.";
					UserLogUtils.notifyErrorWithoutStackTrace(message);
					ExitHelper.exit(1);
				}
				continue;
			}

			if (!EnumUtils.isValidEnum(ECoverageFormat.class, coverageFormat)) {
				String message =
						"Found unsupported format folder " + coverageFormat + " in directory " + testInput.metadataFile().getParentFile().getAbsolutePath() + ". Supported formats are: " + String.join(
								",",
								Arrays.toString(ECoverageFormat.values()));
				UserLogUtils.notifyErrorWithoutStackTrace(message);
				ExitHelper.exit(1);
			}
		}
	}

	/**
	 * Builds a new TestInfo that keeps every field of other except four. A missing result becomes
	 * PASSED and a missing duration becomes 1.0 seconds, each with a logged message. Content and
	 * coverage take the given values unless those are null, in which case other's values are kept.
	 */
	public static TestInfo copyTestInfoWithTestwiseInformation(@NonNull TestInfo other, @Nullable String content,
															   @Nullable Map<String, CompactLines> coverage) {
		ETestExecutionResult result = other.result;
		if (result == null) {
			UserLogUtils.notifyErrorWithoutStackTrace("You did not specify a test result for test " + other.uniformPath +
					                             ". Using default of PASSED. You should explicitly set a test result " +
					                             "in the metadata.json");
			result = ETestExecutionResult.PASSED;
		}

		Double duration = other.duration;
		if (duration == null) {
			UserLogUtils.notifyErrorWithoutStackTrace("You did not specify a duration for test " + other.uniformPath +
					                             ". Using default of 1s. You should explicitly set a duration in the " +
					                             "metadata.json");
			duration = 1.0;
		}
		if (content == null) {
			content = other.content;
		}
		if (coverage == null) {
			coverage = other.coverage;
		}
		return new TestInfo(other.uniformPath,
				other.testLocations,
				other.parameters,
				content,
				duration,
				result,
				other.message,
				other.readableName,
				other.hash,
				coverage,
				other.properties,
				other.externalLink,
				other.associatedSpecItems);
	}
}
