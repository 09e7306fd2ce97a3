// Small replacement of the maker's commons library class UnmodifiableSet for this program.
package org.solmerio.lib.commons.collections;

import com.google.common.collect.ForwardingSet;

import java.util.Collections;
import java.util.Set;

/**
 * A read-only view of a set: every modifying operation throws an {@link UnsupportedOperationException}.
 *
 * @param <E> the type of the elements
 */
public class UnmodifiableSet<E> extends ForwardingSet<E> {

	/** The read-only view of the wrapped set. */
	private final Set<E> delegate;

	/** Wraps the given set read-only. */
	public UnmodifiableSet(Set<E> set) {
		delegate = Collections.unmodifiableSet(set);
	}

	@Override
	protected Set<E> delegate() {
		return delegate;
	}
}
