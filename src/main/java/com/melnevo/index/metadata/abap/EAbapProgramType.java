package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Type of ABAP file or program. */
@ExportToTypeScript
@IndexValueClass
public enum EAbapProgramType {

	/** Not assigned. */
	NOT_ASSIGNED(' ', "Not assigned"),
	/** Enumerator for an undefined type. */
	UNKNOWN_TYPE('~', "Unknown"),
	/** Definitionfile of Behaviour. */
	BEHAVIOR_DEFINITION('B', "Behavior definition"),
	/** ABAP functionpool. */
	FUNCTION_GROUP('F', "Function pool"),
	/** ABAP includefile. */
	INCLUDE_PROGRAM('I', "Include program"),
	/** ABAP interface pool. */
	INTERFACE_POOL('J', "Interface pool"),
	/** ABAP class pool. */
	CLASS_POOL('K', "Class pool"),
	/** ABAP module pool. */
	MODULE_POOL('M', "Module pool"),
	/** ABAP data base procedure proxy. */
	DATABASE_PROCEDURE_PROXY('Q', "Database procedure proxy"),
	/** ABAP subroutine pool. */
	SUBROUTINE_POOL('S', "Subroutine pool"),
	/** ABAP type pool. */
	TYPE_POOL('T', "Type pool"),
	/** ABAP program transformation. */
	XSLT_OR_ST_PROGRAM_TRANSFORMATION('X', "Program transformation"),
	/** ABAP executable program. */
	EXECUTABLE_PROGRAM('1', "Executable program");

	private static final String TYPE_VALUE_PROPERTY = "typeValue";
	private static final String HUMAN_READABLE_NAME_PROPERTY = "humanReadableName";
	@JsonProperty(TYPE_VALUE_PROPERTY)
	private final char typeValue;
	@JsonProperty(HUMAN_READABLE_NAME_PROPERTY)
	private final String humanReadableName;

	@JsonCreator
	EAbapProgramType(@JsonProperty(TYPE_VALUE_PROPERTY) char typeValue,
					 @JsonProperty(HUMAN_READABLE_NAME_PROPERTY) String humanReadableName) {
		this.typeValue = typeValue;
		this.humanReadableName = humanReadableName;
	}

	/**
	 * Converts from a character to EAbapProgramType. Returns {@link #UNKNOWN_TYPE} if no type matches.
	 */
	public static EAbapProgramType getProgramTypeFromValue(char typeValue) {
		for (EAbapProgramType programType : values()) {
			// UNKNOWN_TYPE is skipped as a match, so it is only returned as the fallback. ' '
			// gives NOT_ASSIGNED, not UNKNOWN_TYPE.
			if (programType != UNKNOWN_TYPE && programType.typeValue == typeValue) {
				return programType;
			}
		}
		return UNKNOWN_TYPE;
	}

	/** Getter for EAbapProgramType associated character. */
	public char getTypeValue() {
		return typeValue;
	}

	/** Converts a {@link EAbapProgramType} to a corresponding {@link CounterSet}. */
	public static CounterSet<String> toMetric(EAbapProgramType type) {
		// Null and NOT_ASSIGNED both count under "Not assigned". Other types are keyed by name
		// plus character, for example CLASS_POOL gives "Class pool (K)" and UNKNOWN_TYPE gives
		// "Unknown (~)". Keys are strings because this enum does not implement
		// ICounterSetMetricValue.
		if (type == null || type == NOT_ASSIGNED) {
			return new CounterSet<>(NOT_ASSIGNED.humanReadableName, 1);
		} else {
			return new CounterSet<>(type.humanReadableName + " (" + type.typeValue + ")", 1);
		}
	}
}
