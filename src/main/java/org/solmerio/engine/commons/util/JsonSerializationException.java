package org.solmerio.engine.commons.util;

import org.jspecify.annotations.Nullable;

/** Checked exception if JSON (de)serialization fails. */
public class JsonSerializationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonSerializationException(String message, @Nullable Throwable cause) {
		// cause is null when a check fails on its own rather than because of a lower-level
		// exception.
		super(message, cause);
	}
}
