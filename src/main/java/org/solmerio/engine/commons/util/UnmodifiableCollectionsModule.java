package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Adds deserialization of the unmodifiable collections: an {@link UnmodifiableSet} is read as a plain {@link Set} of
 * its element type, which is then wrapped. Serialization needs no help, as they are plain collections.
 */
public class UnmodifiableCollectionsModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/* package */ UnmodifiableCollectionsModule() {
		// Mixin constructors are matched to UnmodifiableSet's constructors by parameter types, so
		// the mixin must keep a single Set parameter.
		setMixInAnnotation(UnmodifiableSet.class, UnmodifiableSetMixIn.class);
	}

	/** Mixin for {@link UnmodifiableSet} that creates it from the deserialized set it wraps. */
	private abstract static class UnmodifiableSetMixIn {

		/** Marks {@link UnmodifiableSet#UnmodifiableSet(Set)} as the delegating creator. */
		@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
		UnmodifiableSetMixIn(Set<?> set) {
			// mixin only
		}
	}
}
