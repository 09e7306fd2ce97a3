package com.melnevo.index.metadata.abap;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** SAP API release contract (C0 to C4) an ABAP resource is released for. */
@ExportToTypeScript
@IndexValueClass
public enum ECompatibilityContract {

	/** Unknown contract. */
	UNKNOWN("~"),
	/** C0: release for extensions. */
	EXTEND("C0"),
	/** C1: release for system-internal use. */
	SYSTEM_INTERNAL_USE("C1"),
	/** C2: release for use as remote API. */
	USE_AS_REMOTE_API("C2"),
	/** C3: release for managing configuration content. */
	MANAGE_CONFIGURATION_CONTENT("C3"),
	/** C4: release for use in ABAP-managed database procedures. */
	USE_IN_ABAP_MANAGED_DATABASE_PROCEDURES("C4");

	/** The identifier of the contract as it stands in a metadata file. */
	private final String contractId;

	ECompatibilityContract(String contractId) {
		this.contractId = contractId;
	}

	/**
	 * Returns the contract with the given identifier (e.g. {@code C1}). Returns {@link #UNKNOWN} if no contract matches.
	 */
	public static ECompatibilityContract getCompatibilityContract(String contractId) {
		for (ECompatibilityContract contract : values()) {
			// equals on the stored id: a null argument gives UNKNOWN, and the match is
			// case-sensitive, so "c1" also gives UNKNOWN.
			if (contract.contractId.equals(contractId)) {
				return contract;
			}
		}
		// "~" itself is matched by the loop and also yields UNKNOWN.
		return UNKNOWN;
	}
}
