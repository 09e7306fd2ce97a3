package com.melnevo.build.cli.binarysize.dwarf;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Type of values in attributes of {@link DwarfDebuggingInformationEntry}s as reported by dwarfdump. */
public enum EDwarfValueType {

	/**
	 * Must stay before REFERENCE, otherwise "ref_addr" would match the "ref" prefix first.
	 */
	ADDRESS("addr", "ref_addr"),

	REFERENCE("ref"),

	DATA("data"),

	STRING("str"),

	EXPRLOC("exprloc"),

	/**
	 * The empty prefix matches every string, so this has to remain the last constant or it would
	 * shadow all the others.
	 */
	EMPTY(""),

	;

	private final List<String> typePrefixes;

	EDwarfValueType(String... typePrefixes) {
		this.typePrefixes = Arrays.asList(typePrefixes);
	}

	/**
	 * Parses the {@link EDwarfValueType} from the type string in the dwarfdump
	 */
	public static Optional<EDwarfValueType> getDwarfValueType(String typeName) {
		for (EDwarfValueType type : values()) {
			for (String typePrefix : type.typePrefixes) {
				// The input is trimmed first, e.g. "  data4 " matches DATA.
				if (typeName.trim().startsWith(typePrefix)) {
					return Optional.of(type);
				}
			}
		}

		return Optional.empty();
	}
}
