package org.solmerio.engine.commons.util.canonical;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson module for the canonical JSON format: orders collection-valued properties annotated with
 * {@link CanonicalJson}.
 */
public class CanonicalJsonModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CanonicalJsonModule() {
		// Acts only when serializing. Collections read back keep the order they have in the JSON.
		setSerializerModifier(new OrderingBeanSerializerModifier());
	}
}
