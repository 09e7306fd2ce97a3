package com.melnevo.build.cli.binarysize.dwarf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** Data class of symbol information from Dwarf */
public record DwarfSymbolInformation(@JsonProperty("offset") int offset, @JsonProperty("address") long address,
									 @JsonProperty("name") String name,
									 @JsonProperty("type") EDwarfTagType type,
									 @JsonProperty("file") String file, @JsonProperty("line") int line,
									 @JsonProperty("callingConvention") String callingConvention,
									 @JsonProperty("size") long size) {

	/**
	 * Creates a new instance with data from Dwarf.
	 *
	 * @param offset the offset of the data in the Dwarf DIE list
	 * @param address the address at which the element is located
	 * @param name the name of the element
	 * @param type the element type
	 * @param file the file in which the element is located
	 * @param line the line in the file at which the element definition starts
	 * @param callingConvention the calling convention
	 * @param size the size of the symbol
	 */
	public DwarfSymbolInformation {
		// callingConvention is the only reference component allowed to be null.
		Objects.requireNonNull(name);
		Objects.requireNonNull(type);
		Objects.requireNonNull(file);
	}

	/**
	 * Returns a copy with the file replaced
	 */
	public DwarfSymbolInformation withFile(String file) {
		// Every component except file is carried over unchanged.
		return new DwarfSymbolInformation(offset, address, name, type, file, line, callingConvention, size );
	}

	/**
	 * Returns the hash of the signature and location to determine unique symbols
	 */
	public int getSignatureAndLocationHash() {
		// offset, address, type, size and callingConvention are ignored, so the same name at the
		// same file and line hashes alike. Different symbols may still collide.
		return Objects.hash(name, file, line);
	}
}
