// Small replacement of the maker's commons library interface ConsumerWithException for this program.
package org.solmerio.lib.commons.function;

/**
 * A consumer that may throw a checked exception.
 *
 * @param <T> the type of the consumed value
 * @param <E> the type of the exception thrown
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Consumes the given value. */
	void accept(T value) throws E;
}
