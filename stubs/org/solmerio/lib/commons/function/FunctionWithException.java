// Small replacement of the maker's commons library interface FunctionWithException for this program.
package org.solmerio.lib.commons.function;

/**
 * A function that may throw a checked exception.
 *
 * @param <T> the type of the argument
 * @param <R> the type of the result
 * @param <E> the type of the exception thrown
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies the function to the given argument. */
	R apply(T argument) throws E;
}
