// Small replacement of the maker's commons library class CollectionMap for this program.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map from keys to collections of values.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 * @param <C> the type of the collections holding the values of a key
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> {

	/** The collection of values of each key. */
	private final Map<K, C> map = new HashMap<>();

	/** Creates a map holding copies, made by the given function, of the collections of the given map. */
	protected CollectionMap(Map<K, ? extends Collection<V>> map, Function<Collection<V>, C> copyCollection) {
		map.forEach((key, values) -> this.map.put(key, copyCollection.apply(values)));
	}

	/** Returns a read-only view of the keys and their collections of values. */
	public Set<Map.Entry<K, C>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CollectionMap<?, ?, ?> otherMap && getClass() == other.getClass()
				&& map.equals(otherMap.map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
