package com.melnevo.build.cli.coverage.commands;

import picocli.CommandLine;

/** Options for writing coverage reports to file. */
public class ReportOptionsMixin {

	/**
	 * Shared "-o" option for commands that write a single report file.
	 */
	@CommandLine.Option(names = {"-o",
		"--output-file"}, description = "Path to which the report should be saved to.", required = true)
	public String outputFilePath;
}
