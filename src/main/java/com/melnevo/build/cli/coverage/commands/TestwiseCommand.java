/*
 * Turns one or more input directories of per-test coverage into a single Testwise Coverage report
 * file. call refuses to run when the output file already exists, then collects the test inputs
 * from the input paths, has TestwiseCoverageReportGenerator build the report from them and the
 * option flags, and writes it out. The exit code is 0 on success and 1 when the output already
 * exists.
 */
package com.melnevo.build.cli.coverage.commands;

import com.melnevo.build.cli.coverage.parser.TestwiseCoverageReportGenerator;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;

import picocli.CommandLine;

@CommandLine.Command(
		name = "testwise",
		aliases = "testwise",
		description = "Converts multiple reports to one Testwise Coverage report. For BULLSEYE reports, use the " +
        "raw-testwise command instead.",
		footer = "Refer to <https://docs.melnevo.com/reference/cli/melnevo-build/#the-coverage-testwise-command> "
			+ "for further information.")
public class TestwiseCommand implements Callable<Integer> {

	@CommandLine.Mixin
	private ReportOptionsMixin reportOptions;

	@CommandLine.Mixin
	private TestwiseOptionMixin testwiseOptions;

	// Boolean options

	@CommandLine.Option(names = {"-u", "--include-coverable-lines"}, description = "Determines whether coverable lines should "
			+ "be included in the output. This is only relevant information for languages with a pre-processor " +
        "like C/C++/C#. Default is false.")
	private boolean includeCoverableLines;

	@CommandLine.Option(names = {"-m", "--method-accurate"}, description = "Determines whether the generated Testwise Coverage "
			+ "report will only contain method accurate coverage.")
	private boolean methodAccurate;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(reportOptions.outputFilePath);
		// This check runs before any input is read, so an existing file is left untouched and no
		// parsing work is done.
		if (outputFile.exists()) {
			UserLogUtils.notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}
		List<TestInput> testInputs = FileTraversalUtils.retrieveTestInputsByInputPaths(testwiseOptions.inputPathNames);

		// isPartial is the inverse of --complete, so without that flag the report is marked
		// partial.
		TestwiseCoverageReport testwiseCoverageReport =
				TestwiseCoverageReportGenerator.createReport(testInputs, !testwiseOptions.complete,
						includeCoverableLines, methodAccurate, testwiseOptions.subtractCoverageReport);

		CoverageReportFileWriter.writeReportToFile(outputFile, testwiseCoverageReport);
		return 0;
	}

}
