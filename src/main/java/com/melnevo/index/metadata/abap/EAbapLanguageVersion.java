package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ICounterSetMetricValue;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Language version of an ABAP resource. */
@ExportToTypeScript
@IndexValueClass
public enum EAbapLanguageVersion implements ICounterSetMetricValue {
	/** Unknown type. */
	UNKNOWN('~', "Unknown"),

	/** Outdated ABAP. */
	OBSOLETE_ABAP(' ', "Obsolete"),

	/** Standard ABAP. */
	STANDARD_ABAP('X', "Standard"),

	/** ABAP for key users. */
	ABAP_FOR_KEY_USERS('2', "Key Users"),

	/** Static ABAP with restricted object use. */
	STATIC_ABAP_WITH_RESTRICTED_OBJECT_USE('3', "Static ABAP (Restricted)"),

	/** Standard ABAP with restricted object use. */
	STANDARD_ABAP_WITH_RESTRICTED_OBJECT_USE('4', "Standard ABAP (Restricted)"),

	/** ABAP for cloud development. */
	ABAP_FOR_CLOUD_DEVELOPMENT('5', "Cloud");

	private static final String VERSION_ID_PROPERTY = "versionId";
	private static final String HUMAN_READABLE_NAME_PROPERTY = "humanReadableName";
	@JsonProperty(VERSION_ID_PROPERTY)
	private final char versionId;
	@JsonProperty(HUMAN_READABLE_NAME_PROPERTY)
	private final String humanReadableName;

	@JsonCreator
	EAbapLanguageVersion(@JsonProperty(VERSION_ID_PROPERTY) char versionId,
						 @JsonProperty(HUMAN_READABLE_NAME_PROPERTY) String humanReadableName) {
		this.versionId = versionId;
		this.humanReadableName = humanReadableName;
	}

	/** Get the identifier for the language version by given identifying character. */
	public static EAbapLanguageVersion getLanguageVersionFromId(char versionId) {
		// Unknown characters fall back to UNKNOWN. '~' resolves to UNKNOWN directly, since it is
		// UNKNOWN's own id.
		for (EAbapLanguageVersion languageVersion : values()) {
			if (languageVersion.versionId == versionId) {
				return languageVersion;
			}
		}
		return UNKNOWN;
	}

	/** Get the language versions identifier character. */
	public char getVersionId() {
		return versionId;
	}

	/** Converts a {@link EAbapLanguageVersion} to a {@link CounterSet}. */
	public static CounterSet<EAbapLanguageVersion> toMetric(EAbapLanguageVersion langVersion) {
		// Null and UNKNOWN both count once under UNKNOWN, so every file adds to the metric. Keys
		// are the constants themselves; the UI text comes from toUiMetricValueName.
		if (langVersion == null || langVersion == UNKNOWN) {
			return new CounterSet<>(UNKNOWN, 1);
		} else {
			return new CounterSet<>(langVersion, 1);
		}
	}

	/**
	 * Shown in the UI instead of the constant name, for example "Cloud" for
	 * ABAP_FOR_CLOUD_DEVELOPMENT.
	 */
	@Override
	public String toUiMetricValueName() {
		return humanReadableName;
	}
}
