/*
 * Packs testwise coverage reports into one or more JSON files of the form {format, partial,
 * tests}. call gathers the test inputs, and createAndWriteReport splits them into partitions and
 * writes each partition to its own file through CompressedJsonOutputStream. Inside a partition,
 * each report file of the chosen format becomes a TestInfo on a shared thread pool. Bullseye
 * reports pass through BullseyeXmlTrimmer, which trims them and subtracts the given test's
 * coverage; other formats are embedded as read. Entries are written in completion order, so their
 * order in the array can differ from the input order.
 */
package com.melnevo.build.cli.coverage.commands;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Lists;
import com.melnevo.build.cli.coverage.bullseye.BullseyeXmlTrimmer;
import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import picocli.CommandLine;

/**
 * Contains the command for raw testwise coverage.
 *
 * <p>
 * Bullseye reports cannot be converted via the testwise command, since the original source code is needed for the
 * conversion. Thus, this packages the original reports into a single file that can be uploaded to Melnevo where the
 * conversion happens.
 */
@CommandLine.Command(name = "raw-testwise", aliases = {
		"raw"}, description = "Converts multiple Bullseye reports to one raw testwise coverage report.\n" +
		" Bullseye reports cannot be converted via the testwise command, since the original source code is needed for the conversion.\n" +
		" Thus, this packages the original reports into a single file that can be uploaded to Melnevo where the conversion happens.", footer = "Refer to <https://docs.coverage-tool.example/reference/cli/#the-coverage-raw-testwise-command> for further information.")
public class RawTestwiseCommand implements Callable<Integer> {

	/** Bullseye format representation in {@link com.melnevo.reportparser.parser.ECoverageFormat}. */
	public static final String BULLSEYE_COVERAGE = "BULLSEYE";

	private static final String INCLUDE_COVERABLE_FUNCTIONS_OPTION = "--include-coverable-functions";

	@CommandLine.Mixin
	private TestwiseOptionMixin testwiseOptions;

	// Inverted when passed on, so by default the report is written compressed.
	@CommandLine.Option(names = {"-u",
			"--uncompressed"}, description = "By default, the generated testwise coverage report is compressed to save space. \n" + "If instead you\u2019d like the generated report to be uncompressed, you can do so by setting this flag.")
	private boolean isUncompressed;

	@CommandLine.Option(names = {"-o",
			"--output-file"}, description = "Path to which the report should be saved to.", required = true)
	private String outputFilePath;

	@CommandLine.Option(names = INCLUDE_COVERABLE_FUNCTIONS_OPTION, description = "Keep the coverable, but uncovered functions, which, " +
			"by default, are removed from " + BULLSEYE_COVERAGE + " coverage reports. " +
			"Setting this flag results in larger report files, which are less performant to process in Melnevo. " +
			"Unless you activated the feature toggle \"com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports\" " +
			"in Melnevo to overwrite coverable lines calculated by it, Melnevo ignores these nodes by default.")
	private boolean includeCoverableFunctions;

	// Size of the single thread pool shared by all partitions.
	@CommandLine.Option(names = {"-t",
			"--threads"}, description = "Number of test inputs to process in parallel. Defaults to 1.")
	private int threads = 1;

	// Null when the option is absent, which writes all tests into one file.
	@CommandLine.Option(names = "--split-after", arity = "1", description = "After how many tests testwise coverage should be split into multiple reports (Default is to put all tests into a single file).")
	private Integer splitAfter;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(outputFilePath);
		if (outputFile.exists()) {
			UserLogUtils.notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}

		List<TestInput> testInputs = FileTraversalUtils.retrieveTestInputsByInputPaths(testwiseOptions.inputPathNames);
		// Parent directories are created once, because split files share the output's directory.
		FileSystemUtils.ensureParentDirectoryExists(outputFile.toPath());
		// A run counts as partial unless the complete option was set.
		createAndWriteReport(testInputs, !testwiseOptions.complete, includeCoverableFunctions,
				testwiseOptions.subtractCoverageReport, outputFile, !isUncompressed, threads, splitAfter);

		return 0;
	}

	private static void createAndWriteReport(List<TestInput> testInputs, boolean partial,
											 boolean includeCoverableFunctions, String subtractCoverageReport, File outputFile,
											 boolean compressed, int threads, Integer splitAfter) throws Exception {
		String format = TestwiseOptionMixin.getPresentCoverageFormat(testInputs);

		// This flag only affects how Bullseye reports are trimmed; for any other format it is
		// forced on.
		if (!BULLSEYE_COVERAGE.equals(format) && !includeCoverableFunctions) {
			includeCoverableFunctions = true;
		}

		List<List<TestInput>> partitions;

		// For example, 250 tests with splitAfter 100 give partitions of 100, 100 and 50. A null or
		// non-positive value, or at most splitAfter tests, keeps a single partition.
		if (splitAfter != null && splitAfter > 0 && testInputs.size() > splitAfter) {
			partitions = Lists.partition(testInputs, splitAfter);
		} else {
			partitions = List.of(testInputs);
		}

		// May be null, in which case no test is skipped below.
		TestInfo testInfoToSubtract = TestwiseOptionMixin.getTestInfoToSubtract(format, subtractCoverageReport);
		BullseyeXmlTrimmer bullseyeXMLTrimmer = new BullseyeXmlTrimmer(includeCoverableFunctions, testInfoToSubtract);

		// Closing the executor waits for its tasks; partitions are processed one after another on
		// the same pool.
		try (var executor = Executors.newFixedThreadPool(threads)) {
			for (int j = 0; j < partitions.size(); j++) {
				// Suffixes start at 1, so report.json split in three becomes report-1.json to
				// report-3.json; a single partition keeps the given name.
				File targetFile = (partitions.size() == 1) ? outputFile : getSplitFileName(outputFile, j + 1);

				processAndWriteChunk(partitions.get(j), partial, targetFile, compressed, format, executor, testInfoToSubtract, bullseyeXMLTrimmer);
			}
		}
	}

	private static void processAndWriteChunk(List<TestInput> testInputs, boolean partial, File outputFile,
 boolean compressed, String format, ExecutorService executor, TestInfo testInfoToSubtract, BullseyeXmlTrimmer bullseyeXMLTrimmer) throws IOException, InterruptedException, ExecutionException {
		try (CompressedJsonOutputStream outputStream = new CompressedJsonOutputStream(outputFile, compressed)) {
			JsonGenerator jsonGenerator = outputStream.getJsonGenerator();

			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("format", format);
			jsonGenerator.writeBooleanField("partial", partial);
			jsonGenerator.writeArrayFieldStart("tests");

			// Each partition gets its own completion service, so take only returns this
			// partition's tasks even though the pool is shared.
			CompletionService<TestInfo> completionService = new ExecutorCompletionService<>(executor);
			int submittedTasks = 0;

			for (TestInput testInput : testInputs) {
				File metadataFile = testInput.metadataFile();
				// Metadata is read on the calling thread before any of the test's reports are
				// submitted.
				TestInfo testInfo = TestwiseCoverageReportGenerator.extractTestInfoFromMetadataJson(metadataFile);
				if (testInfoToSubtract != null && testInfo.uniformPath.equals(testInfoToSubtract.uniformPath)) {
					// The test whose coverage is subtracted is not included in the report itself
					continue;
				}

				// A test without files of this format adds nothing, and a test with several files
				// adds one entry per file.
				for (File report : testInput.coverageFormatToFiles().getOrDefault(format, List.of())) {
					completionService.submit(() -> processReport(testInfo, report, format, bullseyeXMLTrimmer));
					submittedTasks++;
				}
			}

			// Exactly one result is taken per submitted task. get rethrows a task's failure as
			// ExecutionException, which ends this partition, and the stream is still closed.
			for (int i = 0; i < submittedTasks; i++) {
				TestInfo testInfoWithCoverage = completionService.take().get();

				synchronized (jsonGenerator) {
					jsonGenerator.writeObject(testInfoWithCoverage);
				}
			}

			// The array and object are closed before the stream's close flushes and finishes the
			// output.
			jsonGenerator.writeEndArray();
			jsonGenerator.writeEndObject();
		}
	}

	private static TestInfo processReport(TestInfo testInfo, File report, String format,
			BullseyeXmlTrimmer bullseyeXMLTrimmer) throws Exception {
		// Non-Bullseye reports are embedded with their full file content.
		if (!BULLSEYE_COVERAGE.equals(format)) {
			return TestwiseCoverageReportGenerator.copyTestInfoWithTestwiseInformation(testInfo,
					FileSystemUtils.readFileUTF8(report), null);
		}

		return TestwiseCoverageReportGenerator.copyTestInfoWithTestwiseInformation(testInfo,
				bullseyeXMLTrimmer.trimAndSubtractCoverageForTest(report), null);
	}

	/** Returns the file name to be used to persist the split at the given index. */
	private static File getSplitFileName(File baseFile, int suffix) {
		String path = baseFile.getAbsolutePath();
		// For example, /out/report.json with suffix 2 gives /out/report-2.json. /out/.cov has its
		// dot right after the separator and gives /out/.cov-2, and /out.d/report has no dot in its
		// name and gives /out.d/report-2.
		int lastDotIndex = path.lastIndexOf('.');
		int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);

		// Only a dot within the file name itself marks an extension
		if (lastDotIndex > lastSeparatorIndex + 1) {
			return new File(path.substring(0, lastDotIndex) + "-" + suffix + path.substring(lastDotIndex));
		} else {
			return new File(path + "-" + suffix);
		}
	}
}
