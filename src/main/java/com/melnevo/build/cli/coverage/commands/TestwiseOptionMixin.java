/*
 * Holds the picocli options shared by the testwise commands, plus static helpers that check and
 * prepare their inputs. getPresentCoverageFormat collects the format folder names across all test
 * inputs and requires there to be at most one. getTestInfoToSubtract uses that format to load the
 * optional test named by --subtract, reading its metadata.json and its single report file into a
 * TestInfo. Failing checks log an error and call ExitHelper.exit(1).
 */
package com.melnevo.build.cli.coverage.commands;

import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;
import com.melnevo.build.cli.logging.UserLogUtils;
import com.melnevo.reportparser.parser.ECoverageFormat;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import picocli.CommandLine;

/**
 * The CLI arguments that are shared by {@link TestwiseCommand} and {@link RawTestwiseCommand}
 */
public class TestwiseOptionMixin {

	public static final String METADATA_FILE_NAME = "metadata.json";

	@CommandLine.Option(names = {
			"-i",
			"--input"
	}, description = "Path of the directories containing report files that should be parsed.\n" +
			" The metadata.json files found in the provided paths, or any of their subdirectories,\n" +
			" are used to determine test uniformPaths, results and durations.\n" +
			" Coverage reports found in a directory named after a coverage format, and placed inside the same directory as a metadata.json,\n" +
			" will be merged and seen as the coverage belonging to the test specified in the metadata.\n" +
	        " Please have a look at https://docs.melnevo.com/reference/cli/melnevo-build/#the-coverage-testwise-command for additional information.\n" +
			" Can be used multiple times within the same command.", required = true, paramLabel = "<inputPathName>")
	protected String[] inputPathNames;

	/**
	 * TestwiseCommand passes the negation of this flag to the generator as the report's partial
	 * flag.
	 */
	@CommandLine.Option(names = {"-c", "--complete"},
			description = "By default, the generated testwise coverage report is flagged as \"partial\",\n" +
	              " meaning testwise coverage in Melnevo for tests that are not included in this report is kept " +
		            "unchanged.\n" +
	              " If instead you'd like all tests that are not part of the generated report to be removed from " +
		            "Melnevo\n" +
	              " (e.g. because the tests were deleted meanwhile), you can mark the generated report as complete " +
		            "with this flag.")
	protected boolean complete;

	/**
	 * A null or empty value means nothing is subtracted.
	 */
	@CommandLine.Option(names = {"-s", "--subtract"},
			description = "Directory containing the metadata.json of the test whose coverage should be "
					+ "subtracted from the coverage of the other tests. This option only works for coverage "
					+ "in BULLSEYE format and for exactly one report to subtract.")
	protected String subtractCoverageReport;

	/**
	 * Resolves the --subtract directory the same way as an input path and keeps only the first
	 * TestInput found. For a null or empty path, or when no test input is found there, the result
	 * is empty.
	 */
	private static Optional<TestInput> getTestInputToSubtract(String subtractCoverageReport) {
		Optional<TestInput> testInputToSubtract = Optional.empty();

		if (subtractCoverageReport != null && !subtractCoverageReport.isEmpty()) {
			testInputToSubtract =
					FileTraversalUtils.retrieveTestInputsByInputPaths(new String[]{subtractCoverageReport}).stream().findFirst();
		}

		return testInputToSubtract;
	}

	/**
	 * Returns null when nothing is to be subtracted. Otherwise the format must be BULLSEYE and the
	 * test must have exactly one report file of that format. The returned TestInfo holds the raw
	 * report text as its content.
	 */
	public static TestInfo getTestInfoToSubtract(String format, String subtractCoverageReport) throws Exception {

		Optional<TestInput> testInputToSubtract = TestwiseOptionMixin.getTestInputToSubtract(subtractCoverageReport);
		TestInfo testInfoToSubtract = null;

		if (testInputToSubtract.isPresent()) {
			if (!RawTestwiseCommand.BULLSEYE_COVERAGE.equals(format)) {
				UserLogUtils.notifyErrorWithoutStackTrace("Coverage subtraction is not supported for any format " +
			                                                  "other than BULLSEYE.");
				ExitHelper.exit(1);
			}
			testInfoToSubtract =
					TestwiseCoverageReportGenerator.extractTestInfoFromMetadataJson(testInputToSubtract.get().metadataFile());
			// A test with no folder for the format yields an empty list, so it fails the
			// single-report check instead of throwing.
			List<File> reports = testInputToSubtract.get().coverageFormatToFiles().getOrDefault(format, List.of());
			if (reports.size() != 1) {
				UserLogUtils.notifyErrorWithoutStackTrace("Subtracting coverage currently is only supported for one " +
				                                          "report at a time, but the test-to-subtract with the " +
				                                          "uniformPath \""
				                                          + testInfoToSubtract.uniformPath + "\" contains less/more " +
				                                          "than one report file.");
				ExitHelper.exit(1);
			}
			// Passing null as coverage keeps whatever coverage the metadata held, while the copy
			// fills in defaults for a missing result or duration.
			testInfoToSubtract = TestwiseCoverageReportGenerator.copyTestInfoWithTestwiseInformation(testInfoToSubtract,
					FileSystemUtils.readFileUTF8(reports.getFirst()), null);
		}
		return testInfoToSubtract;
	}

	/**
	 * Unions the format key sets of every input, so tests sharing a format count it once. For
	 * example, inputs whose folders are all BULLSEYE give one format, while two different folder
	 * names give two and lead to an error.
	 */
	public static String getPresentCoverageFormat(List<TestInput> testInputs) {
		Set<String> coverageFormats = new HashSet<>();
		testInputs.forEach(testInput -> coverageFormats.addAll(testInput.coverageFormatToFiles().keySet()));

		if (coverageFormats.size() > 1) {
			UserLogUtils.notifyErrorWithoutStackTrace(
					"Found varying coverage format folders. The raw-testwise command does not support aggregating test coverage of multiple coverage formats.");
			ExitHelper.exit(1);
		}
		// When no input has any format folder, the set is empty and get() throws
		// NoSuchElementException.
		String coverageFormat = coverageFormats.stream().findFirst().get();
		// A name that is neither BULLSEYE nor an ECoverageFormat constant only logs a message here
		// and is still returned.
		if (!coverageFormat.equals(RawTestwiseCommand.BULLSEYE_COVERAGE) && !EnumUtils.isValidEnum(ECoverageFormat.class, coverageFormat)) {
			UserLogUtils.notifyMessage("Declared coverage format " + coverageFormat + " is not BULLSEYE coverage.");
		}

		return coverageFormat;
	}
}
