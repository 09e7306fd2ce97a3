/*
 * Starts the CLI. It builds a picocli command tree with the coverage and binarysize subcommands
 * under a root that carries shared logging options, runs it through a logging execution strategy,
 * and passes the exit code to ExitHelper. The root is also its own version provider, so the
 * standard version option prints a value read from a resource bundle.
 */
package com.melnevo.build.cli;

import com.melnevo.build.cli.binarysize.commands.BinarySizeSubCommand;
import com.melnevo.build.cli.coverage.commands.CoverageSubCommand;
import com.melnevo.build.cli.logging.options.MelnevoBuildLoggingOptionsMixin;
import com.melnevo.cli.logging.LoggingExecutionStrategy;

import java.util.ResourceBundle;

import org.solmerio.lib.commons.system.SystemUtils;

import picocli.CommandLine;

/**
 * INHERIT scope makes these attributes apply to the subcommands as well, including the help and
 * version options added by mixinStandardHelpOptions.
 */
@CommandLine.Command(
		description = "Melnevo CLI for usage in CI/CD.",
		descriptionHeading = "%n",
		parameterListHeading = "%nParameters:%n",
		optionListHeading = "%nOptions:%n",
		commandListHeading = "%nCommands:%n",
		versionProvider = RootCommand.class,
		sortOptions = false,
		abbreviateSynopsis = true,
		mixinStandardHelpOptions = true,
		showAtFileInUsageHelp = true,
		usageHelpAutoWidth = true,
		footerHeading = "%n",
		footer = "Refer to <https://docs.melnevo.com/reference/cli/melnevo-build/> for further information.",
		scope = CommandLine.ScopeType.INHERIT,
		subcommands = {
				CoverageSubCommand.class,
				BinarySizeSubCommand.class
		})
public class RootCommand implements CommandLine.IVersionProvider {

	@CommandLine.Mixin
	private MelnevoBuildLoggingOptionsMixin loggingOptions;

	/**
	 * Main entry point of the CLI.
	 */
	public static void main(String... args) {
		CommandLine commandLine = new CommandLine(new RootCommand()).setCommandName(getRootCommandName())
				.setCaseInsensitiveEnumValuesAllowed(true);
		// picocli fills the mixin field while the CommandLine is built, so it is read from the
		// root user object only after construction. The strategy keeps that same instance, whose
		// values are set later when execute parses the arguments.
		RootCommand rootCommand = (RootCommand) commandLine.getCommandSpec().root().userObject();
		LoggingExecutionStrategy<?> executionStrategy = new LoggingExecutionStrategy<>(rootCommand.loggingOptions);
		int exitCode = commandLine.setExecutionStrategy(executionStrategy)
				.execute(args);
		// If system exit is enabled, ExitHelper ends the JVM with this code; otherwise a non-zero
		// code raises a RuntimeException.
		ExitHelper.exit(exitCode);
	}

	/**
	 * This needs to happen dynamically, because commands will be invoked with the
	 * name {@code melnevo-build.exe} on Windows but {@code melnevo-build} on other operating
	 * systems.
	 */
	private static String getRootCommandName() {
		String rootCommandName = "melnevo-build";
		if (SystemUtils.isWindows()) {
			return rootCommandName.concat(".exe");
		} else {
			return rootCommandName;
		}
	}

	@Override
	public String[] getVersion() {
		ResourceBundle bundle = ResourceBundle.getBundle("meta");
		String version = bundle.getString("version");
		// picocli replaces ${ROOT-COMMAND-NAME} with the root command's name, so on Windows the
		// line starts with melnevo-build.exe and is followed by the version string.
		return new String[] {
				String.format("${ROOT-COMMAND-NAME} %s", version)
		};
	}


}
