// Small replacement of the maker's commons library class UtilsInstantiationNotSupportedException for this program.
package org.solmerio.lib.commons.utils;

/**
 * Thrown by the private constructor of a utility class, which must not be instantiated.
 */
public class UtilsInstantiationNotSupportedException extends UnsupportedOperationException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated.");
	}
}
