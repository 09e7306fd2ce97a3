package com.melnevo.build.cli.coverage.commands;

import picocli.CommandLine;

/**
 * Contains commands related to test coverage reports.
 */
@CommandLine.Command(name = "coverage", description = "Subcommand for interacting with test coverage reports.", scope = CommandLine.ScopeType.INHERIT, subcommands = {
		CompactCommand.class,
		TestwiseCommand.class,
		RawTestwiseCommand.class
})
public class CoverageSubCommand {
}
