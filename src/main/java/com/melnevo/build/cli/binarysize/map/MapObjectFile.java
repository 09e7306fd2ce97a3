/*
 * One object file named in a link map: its numeric id, its path, the symbols attributed to it and
 * its link size. Construction rejects null components; the parser adds symbols to the list later,
 * so it must be mutable.
 */
package com.melnevo.build.cli.binarysize.map;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public record MapObjectFile(
		@JsonProperty("id") Integer id,
		@JsonProperty("filepath") String filePath,
		@JsonProperty("symbols") List<MapSymbolEntry> symbols,
		@JsonProperty("linksize") Integer linkSize
) {

	public MapObjectFile {
		Objects.requireNonNull(id);
		Objects.requireNonNull(filePath);
		Objects.requireNonNull(symbols);
		Objects.requireNonNull(linkSize);
	}

}
