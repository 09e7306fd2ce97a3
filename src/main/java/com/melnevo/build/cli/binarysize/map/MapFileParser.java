/*
 * Reads a link map file line by line through the base class's accept and advance calls. Each "#
 * Name: value" header line selects a loop that takes matching lines until the first line that fits
 * neither the entry pattern nor that block's column header. The Sections block must come before
 * the Symbols block, because each symbol is tied to the section that contains its address and is
 * dropped when none does. After reading, symbols are sorted, nested entries are removed, the gaps
 * between neighbours become padding, and empty symbols are dropped; the remaining symbols are
 * attached to their object files. All state is kept in instance fields, so each parser instance
 * serves a single parse call.
 */
package com.melnevo.build.cli.binarysize.map;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.melnevo.build.cli.binarysize.BinaryInfoParserBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

/**
 * A parser for link map files. It uses RE2J for the regex matching.
 */
public class MapFileParser extends BinaryInfoParserBase {

	/**
	 * Prefix that marks string-literal symbol names; normalizeStringLiteralName wraps the text
	 * after it in quotes.
	 */
	private static final String STRING_LITERAL_PREFIX = "literal string: ";

	/**
	 * For example, "# Path: /out/app" gives the entry name "Path" and the value "/out/app"; the
	 * name ends at the first colon.
	 */
	private static final Pattern ENTRY_START_PATTERN =
			Pattern.compile("#\\s(?P<entryname>[^:]+):\\s*(?P<entryvalue>.*)");

	private static final Pattern OBJECT_FILE_ENTRY_PATTERN =
			Pattern.compile("\\[\\s*(?P<id>\\d+)\\]\\s(?P<filename>.*)");
	private static final Pattern SECTION_HEADER_PATTERN =
			Pattern.compile("#\\sAddress\\s+Size\\s+Segment\\sSection");
	/**
	 * Only upper-case hex digits match, so a line with lower-case hex ends the Sections block.
	 */
	private static final Pattern SECTION_ENTRY_PATTERN =
			Pattern.compile("(?P<address>0x[0-9A-F]+)\\s+(?P<size>0x[0-9A-F]+)\\s+(?P<segment>[^\\s]+)\\s+(?P<section>.*)");
	private static final Pattern SYMBOL_HEADER_PATTERN =
			Pattern.compile("#\\sAddress\\s+Size\\s+File\\s+Name");
	private static final Pattern SYMBOL_ENTRY_PATTERN =
			Pattern.compile("(?P<address>0x[0-9A-F]+)\\s+(?P<size>0x[0-9A-F]+)\\s+\\[\\s*(?P<id>\\d+)\\]\\s(?P<name>.*)");
	private static final Pattern DEAD_STRIPPED_SYMBOL_HEADER_PATTERN =
			Pattern.compile("#\\s+Size\\s+File\\s+Name");
	/**
	 * The first column may be any token without whitespace, since dead-stripped entries carry no
	 * real address.
	 */
	private static final Pattern DEAD_STRIPPED_SYMBOL_ENTRY_PATTERN =
			Pattern.compile("(?P<dead>[^\\s]+)\\s+(?P<size>0x[0-9A-F]+)\\s+\\[\\s*(?P<id>\\d+)\\]\\s(?P<name>.*)");
	private static final String ENTRY_NAME_GROUP = "entryname";
	private static final String ENTRY_VALUE_GROUP = "entryvalue";
	private static final String FILE_ID_GROUP = "id";
	private static final String FILE_NAME_GROUP = "filename";
	private static final String ADDRESS_GROUP = "address";
	private static final String SIZE_GROUP = "size";
	private static final String SEGMENT_GROUP = "segment";
	private static final String SECTION_GROUP = "section";
	private static final String NAME_GROUP = "name";

	/**
	 * Stays null unless a Path entry is read, which the record allows.
	 */
	private String binaryFile;
	private final Map<Integer, MapObjectFile> objectFileEntries = new HashMap<>();
	private final List<MapSectionEntry> sectionEntries = new ArrayList<>();
	private final List<MapSymbolEntry> symbolEntries = new ArrayList<>();

	public MapFileParser(Reader reader) throws IOException {
		super(reader);
	}

	/**
	 * Wraps the text in a parser and closes that parser once the single parse is done.
	 */
	@VisibleForTesting
	public static MapFileInformation parseMapFileContent(String mapFileContent) throws IOException {
		try (MapFileParser mapFileParser = new MapFileParser(new StringReader(mapFileContent))) {
			return mapFileParser.parse();
		}
	}

	/**
	 * Parses a link map file
	 */
	public MapFileInformation parse() throws IOException {
		// Lines that are not an entry header are skipped one at a time.
		while (!isEof()) {
			Optional<Matcher> token = accept(ENTRY_START_PATTERN);
			if (token.isPresent()) {
				parseMapFileEntry(token.get());
			} else {
				advance();
			}
		}

		/*
		 * Order the symbols by address and size so that paddings and contained symbols can be
		 * determined from neighbouring entries.
		 */
		symbolEntries.sort(Comparator.comparing(MapSymbolEntry::address).thenComparing(MapSymbolEntry::size));
		// Nested entries are removed before padding is computed, so each gap is measured against
		// the neighbour that remains.
		removeEntriesContainedInOtherEntries(symbolEntries);
		computePaddings(symbolEntries);
		// This runs after computePaddings, so a zero-size symbol that follows a gap is kept and
		// still carries that gap.
		removeSymbolsWithoutSizeAndPadding(symbolEntries);
		for (MapSymbolEntry symbol : symbolEntries) {
			// Every symbol's file id must have been listed under Object files; otherwise get
			// returns null and this line throws.
			objectFileEntries.get(symbol.fileId()).symbols().add(symbol);
		}
		return new MapFileInformation(binaryFile, objectFileEntries, sectionEntries, symbolEntries);
	}

	/**
	 * Padding is the gap between the end of the previous symbol and the start of the current one.
	 * For example, previous at 0x1000 with size 0x10 and current at 0x1018 give 0x18 - 0x10 = 8.
	 * The first symbol keeps padding 0. A partly overlapping pair gives negative padding.
	 */
	private static void computePaddings(List<MapSymbolEntry> symbols) {
		for (int i = 1; i < symbols.size(); i++) {
			MapSymbolEntry previousSymbol = symbols.get(i - 1);
			MapSymbolEntry currentSymbol = symbols.get(i);
			long addressDifference = currentSymbol.address() - previousSymbol.address();
			long padding = addressDifference - previousSymbol.size();
			currentSymbol = currentSymbol.withPadding(padding);
			symbols.set(i, currentSymbol);
		}
	}

	private static void removeSymbolsWithoutSizeAndPadding(List<MapSymbolEntry> symbols) {
		for (int i = 0; i < symbols.size(); i++) {
			MapSymbolEntry currentSymbol = symbols.get(i);
			if (currentSymbol.size() == 0 && currentSymbol.padding() == 0) {
				// Stepping i back makes the element that moved into slot i get checked as well.
				symbols.remove(i);
				i--;
			}
		}
	}

	@SuppressWarnings("UseBulkOperation")
	private static void removeEntriesContainedInOtherEntries(List<MapSymbolEntry> symbols) {
		for (int i = 1; i < symbols.size(); i++) {
			MapSymbolEntry previousEntry = symbols.get(i - 1);
			MapSymbolEntry entry = symbols.get(i);
			if (isContainedIn(entry, previousEntry)) {
				symbols.remove(i);
				i--;
			}
		}
	}

	/**
	 * Checks if an entry starts within another and ends within it
	 */
	private static boolean isContainedIn(MapSymbolEntry entry, MapSymbolEntry potentiallyContainingEntry) {
		// The start must be strictly later, so two entries at the same address are never treated
		// as nested, and both are kept.
		long entryStart = entry.address();
		long entryEnd = entryStart + entry.size();
		long potentiallyContainingEntryStart = potentiallyContainingEntry.address();
		long potentiallyContainingEntryEnd = potentiallyContainingEntryStart + potentiallyContainingEntry.size();
		return potentiallyContainingEntryStart < entryStart && entryEnd <= potentiallyContainingEntryEnd;
	}

	/**
	 * Any header name not listed here throws, which stops the whole parse.
	 */
	private @NonNull EMapFileEntryType getMapFileEntryType(String entryName) {
		EMapFileEntryType type;
		switch (entryName) {
			case "Object files":
				type = EMapFileEntryType.OBJECT_FILE;
				break;
			case "Sections":
				type = EMapFileEntryType.SECTION;
				break;
			case "Symbols":
				type = EMapFileEntryType.SYMBOL;
				break;
			case "Dead Stripped Symbols":
				type = EMapFileEntryType.DEAD_STRIPPED_SYMBOL;
				break;
			case "Path":
				type = EMapFileEntryType.PATH;
				break;
			case "Arch":
				type = EMapFileEntryType.ARCH;
				break;
			default:
				throw new IllegalStateException("Unexpected entry type: " + entryName);
		}
		return type;
	}

	private void parseMapFileEntry(Matcher lineMatcher) throws IOException {
		String entryName = lineMatcher.group(ENTRY_NAME_GROUP);
		// Fails fast if the header match yielded no name.
		Preconditions.checkNotNull(entryName);

		switch (getMapFileEntryType(entryName)) {
			case OBJECT_FILE:
				parseObjectFileEntry();
				break;
			case SECTION:
				parseSectionEntry();
				break;
			case SYMBOL:
				parseSymbolEntry();
				break;
			case DEAD_STRIPPED_SYMBOL:
				parseDeadStrippedSymbol();
				break;
			case PATH:
				parsePathEntry(lineMatcher);
				break;
			case ARCH:
				ignoreArchEntry();
				break;
			default:
				throw new IllegalStateException("Unexpected entry type: " + entryName);
		}
	}

	/**
	 * A repeated id replaces the earlier entry. Each object file starts with an empty mutable
	 * symbol list, which parse fills, and a link size of 0.
	 */
	private void parseObjectFileEntry() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(OBJECT_FILE_ENTRY_PATTERN);

			if (!token.isPresent()) {
				break;
			}

			Matcher entryLine = token.get();
			int id = Integer.parseInt(entryLine.group(FILE_ID_GROUP));
			String file = entryLine.group(FILE_NAME_GROUP);

			MapObjectFile newObjectFileEntry = new MapObjectFile(id, file, new ArrayList<>(), 0);
			objectFileEntries.put(id, newObjectFileEntry);
		}
	}

	/**
	 * The column header line inside the block is taken and skipped, so it does not end the loop.
	 */
	private void parseSectionEntry() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(SECTION_ENTRY_PATTERN);

			if (token.isPresent()) {
				Matcher entryLine = token.get();
				// Long.decode reads the "0x" prefix as hex, so "0x100" becomes 256.
				long address = Long.decode(entryLine.group(ADDRESS_GROUP));
				long size = Long.decode(entryLine.group(SIZE_GROUP));
				String segment = entryLine.group(SEGMENT_GROUP);
				String section = entryLine.group(SECTION_GROUP);

				sectionEntries.add(new MapSectionEntry(address, size, segment, section));
			} else if (!accept(SECTION_HEADER_PATTERN).isPresent()) {
				// Stop at the first line that is neither a section entry nor the header
				break;
			}
		}
	}

	private void parseSymbolEntry() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(SYMBOL_ENTRY_PATTERN);

			if (token.isPresent()) {
				Matcher entryLine = token.get();
				long size = Long.decode(entryLine.group(SIZE_GROUP));
				long address = Long.decode(entryLine.group(ADDRESS_GROUP));
				int fileId = Integer.parseInt(entryLine.group(FILE_ID_GROUP));
				String name = entryLine.group(NAME_GROUP);
				if (name.startsWith(STRING_LITERAL_PREFIX)) {
					// Make sure string literal names are always surrounded by " characters
					name = normalizeStringLiteralName(name);
				}

				// Only sections read before this point are searched.
				MapSectionEntry section = getSection(address).orElse(null);

				if (section == null) {
					continue;
				}

				symbolEntries.add(new MapSymbolEntry(address, size, fileId, name, section, 0));
			} else if (!accept(SYMBOL_HEADER_PATTERN).isPresent()) {
				// Stop at the first line that is neither a symbol entry nor the header
				break;
			}

		}
	}

	/**
	 * For example, literal string: abc becomes literal string: "abc". A text already quoted at
	 * both ends is returned unchanged. A lone " is shorter than two characters, so it gets wrapped
	 * as well.
	 */
	private String normalizeStringLiteralName(String name) {
		String literal = name.substring(STRING_LITERAL_PREFIX.length());
		if (literal.length() > 1 && literal.startsWith("\"") && literal.endsWith("\"")) {
			return name;
		}
		return STRING_LITERAL_PREFIX + "\"" + literal + "\"";
	}

	/**
	 * Dead-stripped entries are taken and discarded so that they do not reach the main loop.
	 */
	private void parseDeadStrippedSymbol() throws IOException {
		while (true) {
			Optional<Matcher> token = accept(DEAD_STRIPPED_SYMBOL_ENTRY_PATTERN);

			if (!token.isPresent() && !accept(DEAD_STRIPPED_SYMBOL_HEADER_PATTERN).isPresent()) {
				break;
			}
		}
	}

	/**
	 * Returns the first section, in file order, whose range [start, start + size) holds the
	 * address. The separate equality test also matches a zero-size section at its own start
	 * address. For example, a section at 0x1000 of size 0x100 holds 0x1000 through 0x10FF.
	 */
	private Optional<MapSectionEntry> getSection(long address) {
		for (MapSectionEntry sectionEntry : sectionEntries) {
			long sectionStartInclusive = sectionEntry.address();
			long sectionEndExclusive = sectionStartInclusive + sectionEntry.size();
			if (address != sectionStartInclusive && !(address > sectionStartInclusive && address < sectionEndExclusive)) {
				continue;
			}
			return Optional.of(sectionEntry);
		}
		return Optional.empty();
	}

	private void parsePathEntry(Matcher lineMatcher) {
		Preconditions.checkState(lineMatcher.group(ENTRY_NAME_GROUP).equals("Path"));
		// The value is the rest of the header line after the colon and any spaces.
		binaryFile = lineMatcher.group(ENTRY_VALUE_GROUP);
	}

	private void ignoreArchEntry() {
		// Nothing to do here
	}

}
