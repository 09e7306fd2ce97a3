/*
 * One symbol from a link map: address, size, owning file id, name, the section that holds it and
 * its padding. Padding is the gap between the end of the previous symbol and this one, filled in
 * after parsing.
 */
package com.melnevo.build.cli.binarysize.map;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public record MapSymbolEntry(
		@JsonProperty("address") long address,
		@JsonProperty("size") long size,
		@JsonProperty("fileid") int fileId,
		@JsonProperty("name") String name,
		@JsonProperty("section") @Nullable MapSectionEntry section,
		@JsonProperty("padding") long padding
) {

	public MapSymbolEntry {
		Objects.requireNonNull(name);
	}

	/**
	 * Records cannot be changed, so the parser stores this copy back into its list in place of the
	 * old entry.
	 */
	public MapSymbolEntry withPadding(long padding) {
		return new MapSymbolEntry(address, size, fileId, name, section, padding);
	}

}
