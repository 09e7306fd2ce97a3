package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The Jackson module for uniform paths. In this program uniform paths are plain strings (see
 * {@link org.solmerio.engine.resource.util.UniformPathUtils}), which Jackson handles without help, so the module
 * registers nothing.
 */
public class UniformPathModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/* package */ UniformPathModule() {
		// Sets only the name. No serializer or deserializer is added, so uniform path strings stay
		// plain JSON strings.
		super("UniformPathModule");
	}
}
