/*
 * Implements the compact CLI command. It refuses an existing output file, then gathers report
 * files from the given files and directories. All of them are parsed with one parser of the chosen
 * format into a single CoverageInfoRetriever, which is converted to a compact report and written
 * as JSON. call returns 0 on success and 1 when the output exists or no report file was found; a
 * missing input path ends the run through ExitHelper.
 */
package com.melnevo.build.cli.coverage.commands;

import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.coverage.parser.CompactCoverageConverter;
import com.melnevo.build.cli.logging.UserLogUtils;
import com.melnevo.reportparser.CoverageReportParserBase;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.parser.CoverageReportParserFactory;
import com.melnevo.reportparser.parser.ECoverageFormat;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import picocli.CommandLine;

/**
 * Contains the compact command that merges multiple coverage reports into a single report in Melnevo Compact
 * Coverage Format.
 */
@CommandLine.Command(name = "compact", aliases = "compact", description = "Converts multiple coverage reports to one Melnevo Compact Coverage report.", footer = "Refer to <https://docs.coverage-tool.example/reference/cli/#the-coverage-compact-command> for further information.")
public class CompactCommand implements Callable<Integer> {

	@CommandLine.Option(names = {"-f", "--format"}, description = "Report format of input coverage reports. Supported formats are CLOVER, COBERTURA, MELNEVO_COMPACT_COVERAGE, CTC, GCOV, DOT_COVER, GOLANG_COVERAGE, IEC_COVERAGE,JACOCO, JLINK_CSV, LAUTERBACH_TRACE32, LCOV, LLVM, SIMPLE, VS_COVERAGE, XCODE.", required = true)
	public ECoverageFormat format;

	/**
	 * Supplies outputFilePath, the target of the written report.
	 */
	@CommandLine.Mixin
	private ReportOptionsMixin reportOptions;

	@CommandLine.Option(names = {"-i",
		"--input"}, description = "Path of the report file/directories containing report files that should be parsed. Can be used multiple times within the same command.", required = true, paramLabel = "<inputPathName>")
	public String[] inputPathNames;

	/**
	 * Passed on to CompactCoverageConverter when the compact report is built.
	 */
	@CommandLine.Option(names = {"-u",
		"--include-uncovered-lines"}, description = "Optional flag if uncovered lines should be included in the output.\n This is only relevant information for languages with a pre-processor like C/C++/C#. Default is false.")
	public boolean includeUncoveredLines;

	@Override
	public Integer call() throws Exception {
		File outputFile = new File(reportOptions.outputFilePath);
		// An existing file is never overwritten; the command fails with status 1 before reading
		// any input.
		if (outputFile.exists()) {
			UserLogUtils.notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return 1;
		}

		List<File> inputFiles = retrieveFilesFromPathNames(inputPathNames);
		// The list is empty when every given directory holds only directories or system files.
		if (inputFiles.isEmpty()) {
			UserLogUtils.notifyErrorWithoutStackTrace("The provided input paths do not contain any report file.");
			return 1;
		}

		CoverageInfoRetriever coverageInfoRetriever = parseCoverageReports(inputFiles, format);
		MelnevoCompactCoverageReport compactCoverageReport =
			CompactCoverageConverter.convertToCompactReport(coverageInfoRetriever, includeUncoveredLines);
		CoverageReportFileWriter.writeReportToFile(outputFile, compactCoverageReport);
		return 0;
	}

	private static CoverageInfoRetriever parseCoverageReports(List<File> inputFiles, ECoverageFormat format) throws ReportParserException, IOException {
		// One parser instance handles every input file, since all inputs share the one given
		// format.
		CoverageReportParserBase reportParser = CoverageReportParserFactory.createParser(format);
		CoverageInfoRetriever coverageInfoRetriever = new CoverageInfoRetriever(true);
		// Every report is parsed into the same retriever, so the compact report covers all inputs
		// together.
		for (File inputFile : inputFiles) {
			// Each report is read whole into memory as UTF-8 text.
			String fileContent = FileSystemUtils.readFileUTF8(inputFile.toPath());
			reportParser.parseCoverageReport(fileContent, coverageInfoRetriever);
		}
		return coverageInfoRetriever;
	}

	/**
	 * Retrieve files from list of path names. For each path name the file or all files below the directory (if directory is given) are added
	 * to a list of report files for the report generation.
	 */
	private static List<File> retrieveFilesFromPathNames(String[] pathNames) throws IOException {
		List<File> inputFiles = new ArrayList<>();
		for (String inputPath : pathNames) {
			File inputFile = new File(inputPath);
			if (!inputFile.exists()) {
				UserLogUtils.notifyErrorWithoutStackTrace("Input file/directory " + inputPath + " does not exist.");
				// A missing path ends the run with status 1 through ExitHelper rather than being
				// skipped.
				ExitHelper.exit(1);
			}
			if (inputFile.isFile()) {
				inputFiles.add(inputFile);
			} else {
				// Files.walk visits the directory itself and every nested entry. The filter keeps
				// regular files that are not system files, and try-with-resources closes the
				// walk's directory handles.
				try (Stream<Path> walk = Files.walk(inputFile.toPath())) {
					inputFiles.addAll(walk.map(Path::toFile).filter(file -> file.isFile() && !FileSystemUtils.isSystemFileName(file.getName()))
						.toList());
				}
			}
		}
		return inputFiles;
	}
}
