package com.melnevo.index.metadata.abap;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** SAP API release state of an ABAP resource. */
@ExportToTypeScript
@IndexValueClass
public enum EReleaseState {

	/** Unknown release state. */
	UNKNOWN,
	/** Not released as API. */
	NOT_RELEASED,
	/** Released as API. */
	RELEASED,
	/** Released as API, but deprecated. */
	DEPRECATED;

	/**
	 * Returns the release state with the given name as it stands in a metadata file (e.g. {@code RELEASED}). Returns
	 * {@link #UNKNOWN} if no release state matches.
	 */
	public static EReleaseState getReleaseStateFromName(String name) {
		for (EReleaseState releaseState : values()) {
			// Exact, case-sensitive match on the constant name. Unlike valueOf, an unknown name or
			// null returns UNKNOWN instead of throwing.
			if (releaseState.name().equals(name)) {
				return releaseState;
			}
		}
		return UNKNOWN;
	}
}
