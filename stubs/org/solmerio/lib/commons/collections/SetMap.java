// Small replacement of the maker's commons library class SetMap for this program.
package org.solmerio.lib.commons.collections;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to sets of values.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	/** Creates a set map holding copies of the sets of the given map. */
	public SetMap(Map<K, ? extends Set<V>> map) {
		super(map, HashSet::new);
	}
}
