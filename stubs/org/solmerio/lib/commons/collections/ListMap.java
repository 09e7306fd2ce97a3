// Small replacement of the maker's commons library class ListMap for this program.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A map from keys to lists of values.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	/** Creates a list map holding copies of the lists of the given map. */
	public ListMap(Map<K, ? extends List<V>> map) {
		super(map, ArrayList::new);
	}
}
