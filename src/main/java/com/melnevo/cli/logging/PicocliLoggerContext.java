package com.melnevo.cli.logging;

import java.io.PrintWriter;
import java.net.URI;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.apache.logging.log4j.util.PropertiesUtil;

import picocli.CommandLine;

/**
 * Log4j logger context that writes to the error writer of a {@link picocli.CommandLine}. All loggers are silent,
 * unless their name starts with a logger prefix of a category for which debug or trace logging is enabled. Messages
 * meant for the user are therefore not written via Log4j.
 * <p>
 * The logger {@link #CONTEXT_LOGGER_NAME} logs on level INFO as soon as any category is enabled, so the version
 * information heads every debug or trace log.
 */
public class PicocliLoggerContext<C extends Enum<C> & ILoggingCategory> implements LoggerContext {

	/** Name of the logger of the context itself. */
	private static final String CONTEXT_LOGGER_NAME = "#PICOCLI_LOGGER_CONTEXT";

	/**
	 * Loggers are cached by name only, so the message factory of the first request for a name is
	 * kept for all later requests.
	 */
	private final Map<String, CategoryLogger> loggers = new ConcurrentHashMap<>();
	private final Set<C> debugCategories;
	private final Set<C> traceCategories;
	/**
	 * Goes to System.err with autoflush until connect is called. Volatile, so loggers on other
	 * threads see the writer that connect sets.
	 */
	private volatile PrintWriter err = new PrintWriter(System.err, true);

	private PicocliLoggerContext(Class<C> categoryClass) {
		debugCategories = EnumSet.noneOf(categoryClass);
		traceCategories = EnumSet.noneOf(categoryClass);
	}

	/**
	 * Connects the logger context in use to the given command line, so all log output is written to its error writer.
	 *
	 * @return the logger context in use
	 */
	@SuppressWarnings("unchecked")
	public static <C extends Enum<C> & ILoggingCategory> PicocliLoggerContext<C> connect(CommandLine commandLine) {
		// The cast holds only if log4j2.loggerContextFactory names a Factory subclass; otherwise
		// it throws ClassCastException. C is erased, so the caller's category type must match the
		// one given to the factory.
		PicocliLoggerContext<C> context = (PicocliLoggerContext<C>) LogManager.getContext(false);
		context.err = commandLine.getErr();
		return context;
	}

	/** Enables logging from level DEBUG on for all loggers of the given categories. */
	public synchronized void enableDebugCategories(Collection<C> categories) {
		// Existing loggers recompute their level here; loggers created later compute it in their
		// constructor. Categories are only added, never removed.
		debugCategories.addAll(categories);
		loggers.values().forEach(CategoryLogger::updateLevel);
	}

	/** Enables logging from level TRACE on for all loggers of the given categories. */
	public synchronized void enableTraceCategories(Collection<C> categories) {
		traceCategories.addAll(categories);
		loggers.values().forEach(CategoryLogger::updateLevel);
	}

	/** Determines the level of the logger with the given name from the enabled categories. */
	private synchronized Level determineLevel(String loggerName) {
		// The context logger turns on at INFO as soon as any category is enabled, so its line
		// heads each debug or trace log.
		if (CONTEXT_LOGGER_NAME.equals(loggerName)) {
			return debugCategories.isEmpty() && traceCategories.isEmpty() ? Level.OFF : Level.INFO;
		}
		// Trace is checked first, so a logger in both a trace and a debug category logs at TRACE.
		if (hasPrefixOf(traceCategories, loggerName)) {
			return Level.TRACE;
		}
		if (hasPrefixOf(debugCategories, loggerName)) {
			return Level.DEBUG;
		}
		return Level.OFF;
	}

	private static boolean hasPrefixOf(Set<? extends ILoggingCategory> categories, String loggerName) {
		// A plain startsWith: the prefix "com.a" also matches the logger "com.ab.X".
		return categories.stream().flatMap(category -> category.getLoggerPrefixes().stream())
				.anyMatch(loggerName::startsWith);
	}

	@Override
	public Object getExternalContext() {
		return null;
	}

	@Override
	public ExtendedLogger getLogger(String name) {
		return getLogger(name, null);
	}

	@Override
	public ExtendedLogger getLogger(String name, MessageFactory messageFactory) {
		// computeIfAbsent creates each logger once per name. messageFactory is null when called
		// through getLogger(name).
		return loggers.computeIfAbsent(name, loggerName -> new CategoryLogger(loggerName, messageFactory));
	}

	@Override
	public boolean hasLogger(String name) {
		return loggers.containsKey(name);
	}

	@Override
	public boolean hasLogger(String name, MessageFactory messageFactory) {
		return hasLogger(name);
	}

	@Override
	public boolean hasLogger(String name, Class<? extends MessageFactory> messageFactoryClass) {
		return hasLogger(name);
	}

	/**
	 * Logger whose level follows the enabled categories, writing level, logger name, message and stack trace of
	 * the throwable to the error writer of the context.
	 */
	private class CategoryLogger extends SimpleLogger {

		private static final long serialVersionUID = 1L;

		private CategoryLogger(String name, MessageFactory messageFactory) {
			// Starts OFF until updateLevel runs. The System.err stream given here is not written
			// to by logMessage, which is overridden to write to the context's writer.
			super(name, Level.OFF, false, false, false, false, null, messageFactory, PropertiesUtil.getProperties(),
					System.err);
			updateLevel();
		}

		private void updateLevel() {
			setLevel(determineLevel(getName()));
		}

		@Override
		public void logMessage(String fqcn, Level level, Marker marker, Message message, Throwable throwable) {
			// Reads err once, so the lock and the printing use the same writer even if connect
			// replaces it meanwhile. The lock keeps a message and its stack trace together across
			// threads.
			PrintWriter writer = err;
			synchronized (writer) {
				writer.println(level + " " + getName() + " " + message.getFormattedMessage());
				if (throwable != null) {
					throwable.printStackTrace(writer);
				}
				// Flushed after each message, so it appears before any later output on the writer.
				writer.flush();
			}
		}
	}

	/**
	 * Log4j {@link LoggerContextFactory} that provides one {@link PicocliLoggerContext} for the given logging
	 * categories. Log4j is pointed to a subclass by the property {@code log4j2.loggerContextFactory}.
	 */
	public static class Factory<C extends Enum<C> & ILoggingCategory> implements LoggerContextFactory {

		/**
		 * The one context for the factory's lifetime. Both getContext methods ignore their
		 * arguments and return it.
		 */
		private final PicocliLoggerContext<C> context;

		/** Creates a factory for a context of the given logging categories. */
		public Factory(Class<C> categoryClass) {
			context = new PicocliLoggerContext<>(categoryClass);
		}

		@Override
		public LoggerContext getContext(String fqcn, ClassLoader loader, Object externalContext,
				boolean currentContext) {
			return context;
		}

		@Override
		public LoggerContext getContext(String fqcn, ClassLoader loader, Object externalContext,
				boolean currentContext, URI configLocation, String name) {
			return context;
		}

		/**
		 * Ignored, so the context is never dropped.
		 */
		@Override
		public void removeContext(LoggerContext context) {
			// the single context lives as long as the program
		}
	}
}
