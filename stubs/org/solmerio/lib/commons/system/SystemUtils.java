// Small replacement of the maker's commons library class SystemUtils for this program.
package org.solmerio.lib.commons.system;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Information about the operating system, handed on from commons-lang3.
 */
public final class SystemUtils {

	/** Returns whether the program runs on Windows. */
	public static boolean isWindows() {
		return org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;
	}

	private SystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
