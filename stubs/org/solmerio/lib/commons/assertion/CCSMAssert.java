// Small replacement of the maker's commons library class CCSMAssert for this program.
package org.solmerio.lib.commons.assertion;

import java.util.function.Supplier;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Assertions that are always checked. A failed assertion throws an {@link AssertionError} carrying the message.
 */
public final class CCSMAssert {

	/** Fails with the message of the given supplier if the given condition does not hold. */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			fail(messageSupplier.get());
		}
	}

	/** Fails with the given message. */
	public static void fail(String message) {
		throw new AssertionError(message);
	}

	private CCSMAssert() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
