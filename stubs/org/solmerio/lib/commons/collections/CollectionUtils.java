// Small replacement of the maker's commons library class CollectionUtils for this program.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for collections.
 */
public final class CollectionUtils {

	/** Returns a new set holding the elements of all given collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<T>... collections) {
		HashSet<T> union = new HashSet<>();
		for (Collection<T> collection : collections) {
			union.addAll(collection);
		}
		return union;
	}

	/** Returns an empty, unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns a new hash set holding the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		HashSet<T> set = new HashSet<>();
		for (T element : elements) {
			set.add(element);
		}
		return set;
	}

	/** Returns a read-only view of the given set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
