package com.melnevo.cli.logging;

import java.util.Collection;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

/**
 * Custom execution strategy for {@link picocli.CommandLine} that provides explicit management over debug and trace
 * logging categories. Ensures that logging options are correctly evaluated and adjusted before executing commands.
 * <p>
 * Automatically logs the version or banner information derived from the associated commands version arguments.
 */
public class LoggingExecutionStrategy<C extends Enum<C> & ILoggingCategory> implements CommandLine.IExecutionStrategy {

	private final ILoggingOptions<C> loggingOptions;
	private final CommandLine.IExecutionStrategy next;

	public LoggingExecutionStrategy(ILoggingOptions<C> loggingOptions, CommandLine.IExecutionStrategy next) {
		this.loggingOptions = Objects.requireNonNull(loggingOptions);
		this.next = Objects.requireNonNull(next);
	}

	public LoggingExecutionStrategy(ILoggingOptions<C> loggingOptions) {
		this(loggingOptions, new CommandLine.RunLast());
	}

	@Override
	public int execute(CommandLine.ParseResult parseResult) throws CommandLine.ExecutionException {
		CommandLine.Model.CommandSpec spec = parseResult.commandSpec();
		// The logging context is set up before anything is logged, so the version lines and the
		// command run at the chosen levels.
		configureLoggerContext(spec, loggingOptions);
		logVersion(spec.version());
		// next runs the actual command; RunLast is the default when no strategy is passed.
		return next.execute(parseResult);
	}

	/**
	 * Configures the application's logging context based on the provided command specification and logging options.
	 */
	private void configureLoggerContext(CommandLine.Model.CommandSpec spec, ILoggingOptions<C> loggingOptions) {
		PicocliLoggerContext<C> context = PicocliLoggerContext.connect(spec.commandLine());
		context.enableDebugCategories(expandAllCategory(loggingOptions.getDebugCategories()));
		context.enableTraceCategories(expandAllCategory(loggingOptions.getTraceCategories()));
	}

	/**
	 * Expands universal categories within the input collection and returns the resulting collection of categories.
	 * Simplifies the process of enabling comprehensive logging for applicable categories.
	 * 
	 * @return the input collection if no category is {@link ILoggingCategory#isUniversal()}, otherwise the
	 *         {@link ILoggingCategory#specificCategories(Class)}
	 */
	private Collection<C> expandAllCategory(Collection<C> loggingCategories) {
		// A universal category replaces the whole input. For example, {ALL} and {ALL, OTHER} both
		// become {OTHER}.
		boolean universal = loggingCategories.stream().anyMatch(ILoggingCategory::isUniversal);
		if (universal) {
			Class<C> categoryClass = determineEnumClass(loggingCategories);
			return ILoggingCategory.specificCategories(categoryClass);
		}
		// Returns the same instance when nothing is universal, including when the input is empty.
		return loggingCategories;
	}

	/**
	 * Determines and retrieves the enum class associated with the provided logging categories.
	 */
	private Class<C> determineEnumClass(Collection<C> loggingCategories) {
		// Never empty here, since the caller only gets this far after finding a universal element.
		C element = loggingCategories.stream().findAny().orElseThrow(IllegalArgumentException::new);
		// getDeclaringClass rather than getClass, because a constant with its own body is an
		// anonymous subclass and not the enum type.
		return element.getDeclaringClass();
	}

	/**
	 * Logs version information.
	 * <p>
	 * Uses the logger named {@code #PICOCLI_LOGGER_CONTEXT}.
	 */
	private static void logVersion(String... versionLines) {
		Logger versionLogger = LogManager.getLogger("#PICOCLI_LOGGER_CONTEXT");
		// An empty version array logs nothing.
		for (String line : versionLines) {
			versionLogger.info(line);
		}
	}

}
