package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metadata.IFileMetadata;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * File metadata for an ABAP file extracted from its metadata file.
 */
@IndexValueClass
public class AbapFileMetadata implements IFileMetadata {

	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Private because the file path is only set through the constructor.
	 */
	private static final String FILE_PATH_PROPERTY = "filePath";
	/** Constant to save the originating SAP system. */
	public static final String ORIGINATING_SYSTEM_PROPERTY = "originatingSystem";
	/** Constant to save the creation date of a resource. */
	public static final String CREATION_DATE_PROPERTY = "creationDate";
	/** Constant to save the date and time of the last update. */
	public static final String LAST_UPDATE_DATE_TIME_PROPERTY = "lastUpdateDateTime";
	/** Constant to save the type of ABAP program. */
	public static final String PROGRAM_TYPE_PROPERTY = "programType";
	/** Constant to save the authorization group of a resource. */
	public static final String AUTHORIZATION_GROUP_PROPERTY = "authorizationGroup";
	/** Constant to save whether RFC is enabled for a resource. */
	public static final String IS_RFC_ENABLED_PROPERTY = "isRfcEnabled";
	/** Constant to save whether the code was generated. */
	public static final String IS_GENERATED_CODE_PROPERTY = "isGeneratedCode";
	/** Constant to save the language version. */
	public static final String LANGUAGE_VERSION_PROPERTY = "languageVersion";
	/** Constant to save the release contract. */
	public static final String RELEASE_CONTRACT_PROPERTY = "releaseContract";

	/**
	 * Final with no setter: the reader sets it once and it never changes.
	 */
	@JsonProperty(FILE_PATH_PROPERTY)
	private final String filePath;

	@JsonProperty(ORIGINATING_SYSTEM_PROPERTY)
	private @Nullable String originatingSystem;

	@JsonProperty(CREATION_DATE_PROPERTY)
	private long creationDate;

	@JsonProperty(LAST_UPDATE_DATE_TIME_PROPERTY)
	private long lastUpdateDateTime;

	@JsonProperty(PROGRAM_TYPE_PROPERTY)
	private @Nullable EAbapProgramType programType;

	@JsonProperty(AUTHORIZATION_GROUP_PROPERTY)
	private @Nullable String authorizationGroup;

	@JsonProperty(IS_RFC_ENABLED_PROPERTY)
	private boolean rfcIsEnabled;

	@JsonProperty(IS_GENERATED_CODE_PROPERTY)
	private boolean codeIsGenerated;
	
	@JsonProperty(LANGUAGE_VERSION_PROPERTY)
	private @Nullable EAbapLanguageVersion languageVersion;
	
	@JsonProperty(RELEASE_CONTRACT_PROPERTY)
	private @Nullable ReleaseContract releaseContract;

	/** Constructor. */
	@JsonCreator
	public AbapFileMetadata(@JsonProperty(FILE_PATH_PROPERTY) String filePath,
			@JsonProperty(CREATION_DATE_PROPERTY) long creationDate,
			@JsonProperty(LAST_UPDATE_DATE_TIME_PROPERTY) long lastUpdateDateTime,
			@JsonProperty(ORIGINATING_SYSTEM_PROPERTY) @Nullable String originatingSystem,
			@JsonProperty(PROGRAM_TYPE_PROPERTY) @Nullable EAbapProgramType programType,
			@JsonProperty(AUTHORIZATION_GROUP_PROPERTY) @Nullable String authorizationGroup,
			@JsonProperty(LANGUAGE_VERSION_PROPERTY) @Nullable EAbapLanguageVersion languageVersion,
			@JsonProperty(RELEASE_CONTRACT_PROPERTY) @Nullable ReleaseContract releaseContract,
			@JsonProperty(IS_RFC_ENABLED_PROPERTY) boolean rfcIsEnabled,
			@JsonProperty(IS_GENERATED_CODE_PROPERTY) boolean codeIsGenerated) {
		this.filePath = filePath;
		this.creationDate = creationDate;
		this.lastUpdateDateTime = lastUpdateDateTime;
		this.originatingSystem = originatingSystem;
		this.programType = programType;
		this.authorizationGroup = authorizationGroup;
		this.languageVersion = languageVersion;
		this.releaseContract = releaseContract;
		this.rfcIsEnabled = rfcIsEnabled;
		this.codeIsGenerated = codeIsGenerated;
	}

	/**
	 * Only dates, origin, program type, language version and authorization group become metrics.
	 * File path, release contract and both flags are left out. A null origin or authorization
	 * group adds an empty counter set. A null program type or language version is counted under a
	 * fallback value.
	 */
	@Override
	public PairList<String, Serializable> getMetrics() {
		PairList<String, Serializable> metrics = new PairList<>();
		metrics.add(CREATION_DATE_PROPERTY, creationDate);
		metrics.add(LAST_UPDATE_DATE_TIME_PROPERTY, lastUpdateDateTime);
		metrics.add(ORIGINATING_SYSTEM_PROPERTY, toMetric(originatingSystem));
		metrics.add(PROGRAM_TYPE_PROPERTY, EAbapProgramType.toMetric(programType));
		metrics.add(LANGUAGE_VERSION_PROPERTY, EAbapLanguageVersion.toMetric(languageVersion));
		metrics.add(AUTHORIZATION_GROUP_PROPERTY, toMetric(authorizationGroup));
		return metrics;
	}

	/**
	 * Null contributes no count; any other value counts once.
	 */
	private CounterSet<String> toMetric(@Nullable String value) {
		if (value == null) {
			return CounterSet.empty();
		}
		return new CounterSet<>(value, 1);
	}

	/** @return filepath */
	public String getFilePath() {
		return filePath;
	}

	/** @return the origin system of file. */
	public String getOriginatingSystem() {
		// Null when the metadata file had no originatingSystem entry.
		return originatingSystem;
	}

	/** @return the creation date of file. */
	public long getCreationDate() {
		return creationDate;
	}

	/** @return date of last modification. */
	public long getLastUpdateDateTime() {
		return lastUpdateDateTime;
	}

	/**
	 * Setters let the reader fill the instance after it is constructed with defaults. Every field
	 * except filePath stays mutable.
	 */
	public void setOriginatingSystem(String originatingSystem) {
		this.originatingSystem = originatingSystem;
	}

	public void setLastUpdateDateTime(long lastUpdateDateTime) {
		this.lastUpdateDateTime = lastUpdateDateTime;
	}

	/** Setter for creation date. */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/** Getter for rfc status. */
	public boolean isRfcEnabled() {
		return rfcIsEnabled;
	}

	/** Setter for rfc status. */
	public void setRfcEnabled(boolean rfcIsEnabled) {
		this.rfcIsEnabled = rfcIsEnabled;
	}

	public void setProgramType(EAbapProgramType programType) {
		this.programType = programType;
	}

	public void setLanguageVersion(EAbapLanguageVersion languageVersion) {
		this.languageVersion = languageVersion;
	}

	public void setAuthorizationGroup(String authorizationGroup) {
		this.authorizationGroup = authorizationGroup;
	}

	public void setReleaseContract(ReleaseContract releaseContract) {
		this.releaseContract = releaseContract;
	}

	/** Setter for boolean saves if code is generated or manually added. */
	public void setCodeIsGenerated(boolean codeIsGenerated) {
		this.codeIsGenerated = codeIsGenerated;
	}

	/** Getter for program type enumerator. */
	public EAbapProgramType getProgramType() {
		// Null when not set, unlike the metric, which maps null to "Not assigned".
		return programType;
	}

	/**
	 * Null when not set; the metric counts null as UNKNOWN.
	 */
	public EAbapLanguageVersion getLanguageVersion() {
		return languageVersion;
	}

	/** Getter for authorization group. */
	public String getAuthorizationGroup() {
		// Null when the metadata file had no authorizationGroup entry.
		return authorizationGroup;
	}

	/** Getter for release contract. */
	public ReleaseContract getReleaseContract() {
		// Null unless the metadata file text mentioned at least one release contract key.
		return releaseContract;
	}

	/** Getter for boolean saves if code is generated or manually added. */
	public boolean isCodeGenerated() {
		return codeIsGenerated;
	}
}
