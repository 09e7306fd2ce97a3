package org.solmerio.engine.commons.util;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Jackson serialization views (see {@link com.fasterxml.jackson.annotation.JsonView}). */
public final class SerializationViews {

	/** The view used by the default writer of {@link JsonUtils}. */
	public interface DefaultView {
		// marker only
	}

	/** Private constructor, holder of views only. */
	private SerializationViews() {
		// Throws, so even reflective instantiation fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
