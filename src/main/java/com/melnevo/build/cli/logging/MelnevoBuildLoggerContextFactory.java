/*
 * Binds the generic Picocli logger context factory to the Melnevo build categories by passing the
 * EMelnevoBuildLoggingCategory enum class to its superclass.
 */
package com.melnevo.build.cli.logging;

import com.melnevo.build.cli.logging.options.EMelnevoBuildLoggingCategory;
import com.melnevo.cli.logging.PicocliLoggerContext;

/**
 * Log4j integration for Melnevo Build Integration.
 */
public class MelnevoBuildLoggerContextFactory extends PicocliLoggerContext.Factory<EMelnevoBuildLoggingCategory> {

	public MelnevoBuildLoggerContextFactory() {
		super(EMelnevoBuildLoggingCategory.class);
	}
}
