package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * API release contract of an ABAP resource (or of one of its sub objects) as read from its metadata file: which
 * compatibility contract it is released for, its release state and where it may be used.
 */
@IndexValueClass
public class ReleaseContract implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON property names read and written for the fields. Renaming one
	 * changes the format, not just the code.
	 */
	private static final String SUB_OBJECT_NAME_PROPERTY = "subObjectName";
	private static final String SUB_OBJECT_TYPE_PROPERTY = "subObjectType";
	private static final String COMPATIBILITY_CONTRACT_PROPERTY = "compatibilityContract";
	private static final String RELEASE_STATE_PROPERTY = "releaseState";
	private static final String USE_IN_KEY_USER_APPS_PROPERTY = "useInKeyUserApps";
	private static final String USE_IN_SAP_CLOUD_PLATFORM_PROPERTY = "useInSapCloudPlatform";

	/**
	 * The fields have no getters, so Jackson reads and writes them through these annotations.
	 */
	@JsonProperty(SUB_OBJECT_NAME_PROPERTY)
	private @Nullable String subObjectName;

	@JsonProperty(SUB_OBJECT_TYPE_PROPERTY)
	private @Nullable String subObjectType;

	@JsonProperty(COMPATIBILITY_CONTRACT_PROPERTY)
	private @Nullable ECompatibilityContract compatibilityContract;

	@JsonProperty(RELEASE_STATE_PROPERTY)
	private @Nullable EReleaseState releaseState;

	@JsonProperty(USE_IN_KEY_USER_APPS_PROPERTY)
	private boolean useInKeyUserApps;

	@JsonProperty(USE_IN_SAP_CLOUD_PLATFORM_PROPERTY)
	private boolean useInSapCloudPlatform;

	/** Constructor for an empty contract; also used by Jackson. */
	private ReleaseContract() {
	}

	/** Returns a new contract with no values set, to be filled with the setters. */
	public static ReleaseContract getEmptyContract() {
		// Each call returns a new mutable instance; no contract is shared between callers.
		return new ReleaseContract();
	}

	/** Setter for the name of the sub object the contract applies to. */
	public void setSubObjectName(String subObjectName) {
		this.subObjectName = subObjectName;
	}

	/** Setter for the type of the sub object the contract applies to. */
	public void setSubObjectType(String subObjectType) {
		this.subObjectType = subObjectType;
	}

	/** Setter for the compatibility contract. */
	public void setCompatibilityContract(ECompatibilityContract compatibilityContract) {
		this.compatibilityContract = compatibilityContract;
	}

	/** Setter for the release state. */
	public void setReleaseState(EReleaseState releaseState) {
		this.releaseState = releaseState;
	}

	/** Setter for whether the resource may be used in key user apps. */
	public void setUseInKeyUserApps(boolean useInKeyUserApps) {
		this.useInKeyUserApps = useInKeyUserApps;
	}

	/** Setter for whether the resource may be used in the SAP Cloud Platform. */
	public void setUseInSapCloudPlatform(boolean useInSapCloudPlatform) {
		this.useInSapCloudPlatform = useInSapCloudPlatform;
	}
}
