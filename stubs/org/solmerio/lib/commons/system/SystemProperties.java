// Small replacement of the maker's commons library class SystemProperties for this program.
package org.solmerio.lib.commons.system;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Access to the JVM's system properties.
 */
public final class SystemProperties {

	/** Returns the value of the given system property, or {@code null} if it is not set. */
	public static String get(String key) {
		return System.getProperty(key);
	}

	/** Sets the given system property to the given value. */
	public static void set(String key, String value) {
		System.setProperty(key, value);
	}

	private SystemProperties() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
