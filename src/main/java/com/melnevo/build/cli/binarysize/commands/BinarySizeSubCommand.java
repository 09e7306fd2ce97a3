/*
 * Groups the binary size commands under the name binarysize; it has no options and only dispatches
 * to extract.
 */
package com.melnevo.build.cli.binarysize.commands;

import picocli.CommandLine;

@CommandLine.Command(
		name = "binarysize",
		description = "Subcommand for extracting binary sizes from map files.",
		scope = CommandLine.ScopeType.INHERIT,
		subcommands = {
				ExtractBinarySizeCommand.class
		})
public class BinarySizeSubCommand {

}
