/*
 * Holds what was read from one link map file: the path of the binary, object files keyed by their
 * id, the sections and the symbols, with the JSON property names used when it is serialized. The
 * nested Builder collects these pieces into mutable collections and passes those same collections
 * to the record in build(). Calls made on the builder after build() therefore also change records
 * it has already built.
 */
package com.melnevo.build.cli.binarysize.map;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record MapFileInformation(@Nullable @JsonProperty("binaryfile") String binaryFile,
								 @JsonProperty("objectfiles") Map<Integer, MapObjectFile> objectFiles,
								 @JsonProperty("sections") List<MapSectionEntry> sections,
								 @JsonProperty("symbols") List<MapSymbolEntry> symbols) {

	/**
	 * Create useful instances of {@link MapFileInformation}
	 */
	public static class Builder {

		/**
		 * Passed straight into the record; it is not checked for null even though the record
		 * component allows null.
		 */
		private final String binaryFile;
		private final Map<Integer, MapObjectFile> objectFiles = new HashMap<>();
		private final List<MapSectionEntry> sections = new ArrayList<>();
		private final List<MapSymbolEntry> symbols = new ArrayList<>();

		public Builder(String binaryFile) {
			this.binaryFile = binaryFile;
		}

		public Builder addSection(MapSectionEntry section) {
			sections.add(section);
			return this;
		}

		/**
		 * Both numbers are decoded by MapSectionEntry.create, so hex strings such as "0x1000" are
		 * accepted.
		 */
		public Builder addSection(String hexAddress, String hexSize, String segment, String section) {
			sections.add(MapSectionEntry.create(hexAddress, hexSize, segment, section));
			return this;
		}

		public Builder addSymbols(List<MapSymbolEntry> symbols) {
			this.symbols.addAll(symbols);
			return this;
		}

		/**
		 * An object file with an id that is already present replaces the earlier one.
		 */
		public Builder addObjectFile(int fileId, String filePath, List<MapSymbolEntry> symbols, int linkSize) {
			MapObjectFile objectFile = new MapObjectFile(fileId, filePath, symbols, linkSize);
			objectFiles.put(fileId, objectFile);
			return this;
		}

		public MapFileInformation build() {
			return new MapFileInformation(binaryFile, objectFiles, sections, symbols);
		}

	}
}
