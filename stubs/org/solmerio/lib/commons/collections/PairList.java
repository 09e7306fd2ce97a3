// Small replacement of the maker's commons library class PairList for this program.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;

/**
 * A list of pairs, kept in the order they were added.
 *
 * @param <S> the type of the first values
 * @param <T> the type of the second values
 */
public class PairList<S, T> {

	/** The pairs in the order they were added. */
	private final ArrayList<Pair<S, T>> pairs = new ArrayList<>();

	/** Adds a pair of the given values at the end. */
	public void add(S first, T second) {
		pairs.add(new Pair<>(first, second));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PairList<?, ?> otherList && pairs.equals(otherList.pairs);
	}

	@Override
	public int hashCode() {
		return pairs.hashCode();
	}

	@Override
	public String toString() {
		return pairs.toString();
	}
}
