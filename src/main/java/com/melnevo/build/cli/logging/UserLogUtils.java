package com.melnevo.build.cli.logging;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLogUtils {

	private static final Logger LOG = LogManager.getLogger();

	private static final PrintStream err = System.err;
	private static final PrintStream out = System.out;

	/** Notify about a message by writing it to System.out. */
	public static void notifyMessage(String message) {
		out.println(message);
	}

	/** Notify about an error by writing the given message to System.err. */
	public static void notifyErrorWithoutStackTrace(String message) {
		err.println(message);
	}

	/** Notify about an error by writing the given message to System.err and logging the throwable to LOG. */
	public static void notifyErrorWithStackTrace(String shortMessage, Throwable throwable) {
		// The short message always reaches the user; the stack trace goes only to LOG, so whether
		// it shows depends on the logger configuration.
		notifyErrorWithoutStackTrace(shortMessage);
		// The throwable returned by throwing is ignored; callers still decide whether to rethrow.
		LOG.throwing(throwable);
	}

}
