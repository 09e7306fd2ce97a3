// Small replacement of the maker's commons library class CounterSet for this program.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts how often each key occurs. A key that was never counted has the value 0.
 *
 * @param <E> the type of the counted keys
 */
public class CounterSet<E> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The value of each counted key. */
	private final LinkedHashMap<E, Integer> values = new LinkedHashMap<>();

	/** Creates an empty counter set. */
	public CounterSet() {
		// nothing to do
	}

	/** Creates a counter set holding the given key with the given value. */
	public CounterSet(E key, int value) {
		values.put(key, value);
	}

	/** Returns a new empty counter set. */
	public static <E> CounterSet<E> empty() {
		return new CounterSet<>();
	}

	/** Increments the value of the given key by one. */
	public void inc(E key) {
		values.merge(key, 1, Integer::sum);
	}

	/** Returns the value of the given key, or 0 if the key was never counted. */
	public int getValue(E key) {
		return values.getOrDefault(key, 0);
	}

	/** Returns the keys ordered by descending value. */
	public List<E> getKeysByValueDescending() {
		return values.entrySet().stream().sorted(Map.Entry.<E, Integer>comparingByValue(Comparator.reverseOrder()))
				.map(Map.Entry::getKey).toList();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CounterSet<?> otherSet && values.equals(otherSet.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
