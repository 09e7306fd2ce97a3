/*
 * A memory range [address, address + size) in a named segment and section; the parser uses these
 * ranges to assign each symbol to its section.
 */
package com.melnevo.build.cli.binarysize.map;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A section entry in the map file.
 */
public record MapSectionEntry(
		@JsonProperty("address") Long address,
		@JsonProperty("size") Long size,
		@JsonProperty("segment") String segment,
		@JsonProperty("section") String section
) {

	public MapSectionEntry {
		Objects.requireNonNull(address);
		Objects.requireNonNull(size);
		Objects.requireNonNull(segment);
		Objects.requireNonNull(section);
	}

	/**
	 * Long.decode turns "0x1000" into 4096 and throws NumberFormatException for text that is not a
	 * number.
	 */
	public static MapSectionEntry create(String hexAddress, String hexSize, String segment, String section) {
		return new MapSectionEntry(Long.decode(hexAddress), Long.decode(hexSize), segment, section);
	}

}
