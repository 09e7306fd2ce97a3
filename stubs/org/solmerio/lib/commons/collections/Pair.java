// Small replacement of the maker's commons library class Pair for this program.
package org.solmerio.lib.commons.collections;

import java.util.Objects;

/**
 * An immutable pair of two values.
 *
 * @param <S> the type of the first value
 * @param <T> the type of the second value
 */
public class Pair<S, T> {

	/** The first value. */
	private final S first;

	/** The second value. */
	private final T second;

	/** Creates a pair of the given values. */
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Pair<?, ?> otherPair && Objects.equals(first, otherPair.first)
				&& Objects.equals(second, otherPair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
