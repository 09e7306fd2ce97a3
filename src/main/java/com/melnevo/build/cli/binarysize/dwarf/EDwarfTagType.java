package com.melnevo.build.cli.binarysize.dwarf;

import java.util.Optional;

/** Enumeration of the Dwarf Tag types we use. */
public enum EDwarfTagType {

	SUBPROGRAM("DW_TAG_subprogram"),

	VARIABLE("DW_TAG_variable"),

	FORMAL_PARAMETR("DW_TAG_formal_parameter"),

	INLINED_SUBROUTINE("DW_TAG_inlined_subroutine"),

	;

	private final String tagName;

	EDwarfTagType(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Parses the {@link EDwarfTagType} from the tag name in the Dwarfdump
	 */
	public static Optional<EDwarfTagType> getDwarfTagType(String tagName) {
		// Checked in declaration order, and the first prefix match wins.
		for (EDwarfTagType type : values()) {
			if (type.hasTagName(tagName)) {
				return Optional.of(type);
			}
		}

		return Optional.empty();
	}

	/**
	 * Checks if the type name starts with the tag name
	 */
	public boolean hasTagName(String tagName) {
		// This is a prefix test, so any longer tag name starting with this one maps to this type.
		// A null argument throws.
		return tagName.startsWith(this.tagName);
	}
}
