/*
 * Runs binarysize extract on a small ld64 map and a DWARF dump resource, and checks the size
 * written for each metric path. The output JSON array is read into a map sorted by path. Variants
 * of the dump are made by replacing the text of single DIEs, written to the temp folder and
 * assigned to dwarfDump before extract runs. The include and exclude filter, the map parser and
 * the DWARF parser are also tested directly. Runs go through a CommandLine so that exit codes can
 * be compared.
 */
package com.melnevo.build.cli.binarysize.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.RootCommand;
import com.melnevo.build.cli.binarysize.dwarf.DwarfDumpParser;
import com.melnevo.build.cli.binarysize.map.MapFileInformation;
import com.melnevo.build.cli.binarysize.map.MapFileParser;
import com.melnevo.build.cli.binarysize.map.MapSymbolEntry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Tests {@code binarysize extract} on an ld64 map and the {@code llvm-dwarfdump --debug-info} output of a small C file
 * ({@code clang -target x86_64-apple-macos11 -g -O1 -c}: functions compute and main, mix inlined into compute,
 * variables counter and label), whose variable addresses were moved to the layout of the map.
 */
class ExtractBinarySizeCommandTest {

	/** The map of the linked program; addresses match the DWARF dump. */
	private static final String MAP = """
			# Path: /build/app
			# Arch: x86_64
			# Object files:
			[  0] linker synthesized
			[  1] /build/obj/app.o
			# Sections:
			# Address\tSize    \tSegment\tSection
			0x00000000\t0x00000041\t__TEXT\t__text
			0x00000041\t0x00000004\t__TEXT\t__cstring
			0x00000048\t0x00000008\t__DATA_CONST\t__const
			0x00000050\t0x00000004\t__DATA\t__data
			# Symbols:
			# Address\tSize    \tFile  Name
			0x00000000\t0x00000023\t[  1] _compute
			0x00000030\t0x00000011\t[  1] _main
			0x00000041\t0x00000004\t[  1] literal string: app
			0x00000048\t0x00000008\t[  1] _label
			0x00000050\t0x00000004\t[  1] _counter

			# Dead Stripped Symbols:
			#        \tSize    \tFile  Name
			<<dead>> \t0x00000008\t[  1] _unused
			""";

	@TempDir
	Path tempDir;

	/**
	 * Written afresh from MAP before each test.
	 */
	private Path map;

	/**
	 * Points at the shared resource until a test replaces it with an edited copy; writeInput
	 * resets it before the next test.
	 */
	private Path dwarfDump;

	@BeforeAll
	static void preventExit() {
		ExitHelper.preventSystemExit();
	}

	@BeforeEach
	void writeInput() throws IOException, URISyntaxException {
		map = Files.writeString(tempDir.resolve("app.map"), MAP);
		dwarfDump = Path.of(getClass().getResource("/binarysize/app.dwarfdump").toURI());
	}

	@Test
	void extractsOneEntryPerSymbolAndPadding() throws IOException {
		Path output = tempDir.resolve("size.json");
		RootCommand.main("binarysize", "extract", "-m", map.toString(), "-d", dwarfDump.toString(), "-o",
				output.toString());

		// Worked numbers from MAP: _compute spans 0x23 = 35 bytes, of which the inlined mix takes
		// 21, leaving 14. Main's padding of 13 is the gap from the end of compute (0x23) to main
		// (0x30). Label's padding of 3 is the gap from the end of the literal (0x45) to 0x48.
		// Counter starts right where label ends, so it has no padding entry. The literal is named
		// by its object file, and the dead-stripped _unused gets no entry.
		assertEquals(Map.of("Paddings/__DATA_CONST/__const/build/src/app.c/label", 3L,
				"Paddings/__TEXT/__text/build/src/app.c/main()", 13L,
				"Symbols/__DATA/__data/build/src/app.c/counter", 4L,
				"Symbols/__DATA_CONST/__const/build/src/app.c/label", 8L,
				"Symbols/__TEXT/__cstring/build/obj/app.o/literal string: \"app\"", 4L,
				"Symbols/__TEXT/__text/build/src/app.c/compute(int)", 14L,
				"Symbols/__TEXT/__text/build/src/app.c/main()", 17L,
				"Symbols/__TEXT/__text/build/src/app.c/mix(int)", 21L), readSizes(output));
		// get(7) indexes the array in the order the command wrote it, not the sorted order of
		// readSizes.
		String content = new ObjectMapper().readTree(output.toFile()).get(7).get("content").asText();
		assertTrue(content.contains("\"type\":\"INLINED_SUBROUTINE\""), content);
	}

	@Test
	void optionsCutPrefixAndDropEntries() throws IOException {
		// The capture group keeps only "app.c" of /build/src/app.c. The object-file path
		// /build/obj/app.o does not match and stays whole. "ios" becomes the first path segment.
		Map<String, Long> cutAndPrefixed = extract(MAP, 0, "-p", "/build/src/(.*)", "--metric-path-prefix", "ios");
		assertEquals(14L, cutAndPrefixed.get("ios/Symbols/__TEXT/__text/app.c/compute(int)"));
		assertEquals(4L, cutAndPrefixed.get("ios/Symbols/__TEXT/__cstring/build/obj/app.o/literal string: \"app\""));

		Map<String, Long> inlinedKept = extract(MAP, 0, "--disable-inlined-function-handling");
		// With inlined handling off, compute keeps all 35 bytes (0x23) of its symbol and mix gets
		// no entry.
		assertEquals(35L, inlinedKept.get("Symbols/__TEXT/__text/build/src/app.c/compute(int)"));
		assertFalse(inlinedKept.containsKey("Symbols/__TEXT/__text/build/src/app.c/mix(int)"));

		Map<String, Long> filtered = extract(MAP, 0, "--include-path-pattern", "Symbols/__TEXT/.*",
				"--exclude-path-pattern", ".*/mix\\(int\\)");
		// Paddings paths fail the include pattern, __DATA paths fail it too, and mix is dropped by
		// the exclude. The TreeMap key order makes the list comparison exact.
		assertEquals(List.of("Symbols/__TEXT/__cstring/build/obj/app.o/literal string: \"app\"",
				"Symbols/__TEXT/__text/build/src/app.c/compute(int)", "Symbols/__TEXT/__text/build/src/app.c/main()"),
				List.copyOf(filtered.keySet()));

		// __DATA comes after __DATA_CONST, so its symbols are dropped as well
		Map<String, Long> textOnly = extract(MAP, 0, "--first-ignored-segment-pattern", "__DATA_CONST");
		// The five remaining entries are compute, main, mix, the literal string and main's
		// padding, all in __TEXT.
		assertEquals(5, textOnly.size());
		assertTrue(textOnly.keySet().stream().allMatch(path -> path.matches("[A-Za-z]+/__TEXT/.*")), textOnly.toString());
	}

	@Test
	void includeAndExcludePatternRules() {
		assertTrue(new IncludeExcludeRegexSupport(List.of(), List.of()).isIncluded("Symbols/a.c/f()"));
		IncludeExcludeRegexSupport support = new IncludeExcludeRegexSupport(List.of("Symbols/.*", ".*/g\\(\\)"),
				List.of(".*/test/.*"));
		assertTrue(support.isIncluded("Symbols/a.c/f()"));
		assertTrue(support.isIncluded("Paddings/a.c/g()"));
		// Matches neither include pattern: it starts with Paddings and does not end in g().
		assertFalse(support.isIncluded("Paddings/a.c/f()"));
		// Excluded although both include patterns match, since exclude patterns win.
		assertFalse(support.isIncluded("Symbols/test/a.c/g()"));
		// patterns match the whole path
		assertFalse(new IncludeExcludeRegexSupport(List.of("Symbols"), List.of()).isIncluded("Symbols/a.c/f()"));
		// "f" matches only part of the path, so nothing is excluded.
		assertTrue(new IncludeExcludeRegexSupport(List.of(), List.of("f")).isIncluded("Symbols/a.c/f()"));
	}

	@Test
	void failsOnSizeMismatchAndExistingOutput() throws IOException {
		// An alias covers the bytes of _compute a second time
		String mapWithAlias = MAP.replace("# Address\tSize    \tFile  Name\n",
				"# Address\tSize    \tFile  Name\n0x00000000\t0x00000023\t[  1] _compute_alias\n");
		// Exit code 64 reports the overlap, but entries are still written.
		assertFalse(extract(mapWithAlias, 64).isEmpty());

		Path output = Files.writeString(tempDir.resolve("existing.json"), "old");
		// Exit code 1 and an unchanged file: an existing output is not overwritten.
		assertEquals(1, execute("-m", map.toString(), "-d", dwarfDump.toString(), "-o", output.toString()));
		assertEquals("old", Files.readString(output));
	}

	@Test
	void mapParserKeepsOnlySymbolsInSectionsNotContainedInOthers() throws IOException {
		MapFileInformation information = MapFileParser.parseMapFileContent("""
				# Object files:
				[  0] linker synthesized
				[  1] /obj/a.o
				# Sections:
				0x00001000\t0x00000020\t__TEXT\t__text
				# Symbols:
				0x00001000\t0x00000010\t[  1] _f
				0x00001004\t0x00000004\t[  1] _f_part
				0x00001010\t0x00000000\t[  0] _marker
				0x00001014\t0x0000000C\t[  1] _g
				0x00002000\t0x00000004\t[  1] _outside
				""");
		// _f_part lies inside _f (0x1004 to 0x1008 within 0x1000 to 0x1010) and is dropped, and so
		// is the zero-sized _marker. _outside at 0x2000 is outside the only section, 0x1000 to
		// 0x1020.
		assertEquals(List.of("_f", "_g"), information.symbols().stream().map(MapSymbolEntry::name).toList());
		// _g starts at 0x1014, four bytes after _f ends at 0x1010.
		assertEquals(4, information.symbols().get(1).padding());
		assertEquals(2, information.objectFiles().get(1).symbols().size());

		IllegalStateException exception = assertThrows(IllegalStateException.class,
				() -> MapFileParser.parseMapFileContent("# Target: x86_64\n"));
		// A header word the parser does not know is named in the message.
		assertEquals("Unexpected entry type: Target", exception.getMessage());
	}

	@Test
	void dwarfParserRefusesMisindentedLines() {
		IOException attribute = assertThrows(IOException.class, () -> DwarfDumpParser.parseDwarfDumpContent("""
				.debug_info contents:
				0x0000000b: DW_TAG_compile_unit
				DW_AT_name\t("app.c")
				              DW_AT_language\t(DW_LANG_C99)
				"""));
		assertEquals("Indentation mismatch in line 3", attribute.getMessage());

		IOException nullLine = assertThrows(IOException.class, () -> DwarfDumpParser.parseDwarfDumpContent("""
				.debug_info contents:
				0x0000000b: DW_TAG_compile_unit
				              DW_AT_name\t("app.c")

				0x0000001a:   DW_TAG_base_type
				                DW_AT_name\t("int")

				0x00000021:     NULL
				"""));
		// The NULL is indented deeper than the sibling level of the childless base type it
		// follows.
		assertTrue(nullLine.getMessage().startsWith("Indentation mismatch"), nullLine.getMessage());

		IOException lastLine = assertThrows(IOException.class, () -> DwarfDumpParser.parseDwarfDumpContent("""
				.debug_info contents:
				0x0000000b: DW_TAG_compile_unit
				              DW_AT_name\t("app.c")
				DW_AT_language\t(DW_LANG_C99)
				"""));
		// The misindented line is the last one, so the check also runs on the final line of input.
		assertEquals("Indentation mismatch in line 4", lastLine.getMessage());
	}

	/**
	 * Runs the extraction on the given map content and the DWARF dump, expects the given exit code and returns the
	 * sizes by path.
	 */
	private Map<String, Long> extract(String mapContent, int expectedExitCode, String... options) throws IOException {
		// Each call gets its own temp map file and an output named after it, so several calls in
		// one test never find an existing output.
		Path mapFile = Files.writeString(Files.createTempFile(tempDir, "app", ".map"), mapContent);
		Path output = tempDir.resolve(mapFile.getFileName() + ".json");
		String[] args = Stream.concat(Stream.of("-m", mapFile.toString(), "-d", dwarfDump.toString(), "-o",
				output.toString()), Stream.of(options)).toArray(String[]::new);
		assertEquals(expectedExitCode, execute(args));
		return readSizes(output);
	}

	/** Executes {@code binarysize extract} with the given arguments as the program does and returns the exit code. */
	private static int execute(String... args) {
		String[] fullArgs = Stream.concat(Stream.of("binarysize", "extract"), Stream.of(args)).toArray(String[]::new);
		// Unlike main, execute returns the exit code, which the callers compare.
		return new CommandLine(new RootCommand()).execute(fullArgs);
	}

	/** Reads the written entries as sizes by path. */
	private static Map<String, Long> readSizes(Path output) throws IOException {
		// Sorted by path, so the key order is the same on every run.
		Map<String, Long> sizes = new TreeMap<>();
		for (JsonNode entry : new ObjectMapper().readTree(output.toFile())) {
			sizes.put(entry.get("path").asText(), entry.get("metrics").get("size").asLong());
		}
		return sizes;
	}

	@Test
	void ignoringTheFirstSegmentWritesNoEntries() throws IOException {
		// __TEXT is the first segment in the map, so it and all later segments are ignored and the
		// array stays empty.
		assertTrue(extract(MAP, 0, "--first-ignored-segment-pattern", "__TEXT").isEmpty());
	}

	@Test
	void inlinedFunctionWhoseOriginHasASpecificationGetsItsOwnEntry() throws IOException {
		// As for C++ methods: the abstract instance of mix refers to its declaration
		dwarfDump = Files.writeString(tempDir.resolve("spec.dwarfdump"), Files.readString(dwarfDump).replace(
				"0x00000075:   DW_TAG_subprogram\n                DW_AT_name\t(\"mix\")", """
						0x00000070:   DW_TAG_subprogram
						                DW_AT_name\t("mix")
						                DW_AT_decl_file\t("/build/src/app.c")
						                DW_AT_decl_line\t(4)

						0x00000075:   DW_TAG_subprogram
						                DW_AT_specification\t(0x00000070 "mix")"""));
		Map<String, Long> sizes = extract(MAP, 0);
		// The abstract instance now names mix through a declaration without parameters, so the
		// path ends in mix() while the sizes 21 and 14 stay the same.
		assertEquals(21L, sizes.get("Symbols/__TEXT/__text/build/src/app.c/mix()"));
		assertEquals(14L, sizes.get("Symbols/__TEXT/__text/build/src/app.c/compute(int)"));
	}

	@Test
	void mapParserQuotesALiteralOfOneQuoteCharacter() throws IOException {
		MapFileInformation information = MapFileParser.parseMapFileContent("""
				# Object files:
				[  1] /obj/a.o
				# Sections:
				0x00001000\t0x00000002\t__TEXT\t__cstring
				# Symbols:
				0x00001000\t0x00000002\t[  1] literal string: "
				""");
		assertEquals("literal string: \"\"\"", information.symbols().getFirst().name());
	}

	@Test
	void outOfLineCopyIsNamedByTheDeclarationOfItsOrigin() throws IOException {
		// main becomes an out-of-line copy whose abstract instance refers to the declaration mix
		dwarfDump = Files.writeString(tempDir.resolve("origin.dwarfdump"), Files.readString(dwarfDump).replace(
				"0x000000f3:   DW_TAG_subprogram\n", """
						0x000000f0:   DW_TAG_subprogram
						                DW_AT_specification\t(0x00000075 "mix")
						                DW_AT_decl_line\t(16)

						0x000000f3:   DW_TAG_subprogram
						                DW_AT_abstract_origin\t(0x000000f0 "mix")
						"""));
		// Main's 17 bytes (0x11) now go to mix(int), reached through the abstract origin and then
		// the specification.
		assertEquals(17L, extract(MAP, 0, "--disable-inlined-function-handling")
				.get("Symbols/__TEXT/__text/build/src/app.c/mix(int)"));
	}

	@Test
	void variableDefinitionWithSpecificationIsNamedByItsDeclaration() throws IOException {
		// As for C++ static members: counter becomes a declaration and a new DIE defines it
		dwarfDump = Files.writeString(tempDir.resolve("var.dwarfdump"), Files.readString(dwarfDump).replace(
				"DW_AT_location\t(DW_OP_addr 0x50)\n", """
						DW_AT_declaration\t(true)

						0x00000040:   DW_TAG_variable
						                DW_AT_specification\t(0x0000002e "counter")
						                DW_AT_location\t(DW_OP_addr 0x50)
						"""));
		// Counter keeps its 4 bytes at 0x50 and is named through the declaration the new DIE
		// refers to.
		assertEquals(4L, extract(MAP, 0).get("Symbols/__DATA/__data/build/src/app.c/counter"));
	}

	@Test
	void nameWithEscapedQuotesIsKeptWhole() throws IOException {
		// llvm-dwarfdump escapes the quotes of a literal operator name
		dwarfDump = Files.writeString(tempDir.resolve("quotes.dwarfdump"),
				Files.readString(dwarfDump).replace("(\"compute\")", "(\"operator\\\"\\\"_c\")"));
		// The escaped quotes stay in the name with their backslashes, and the name is not cut at
		// the first inner quote.
		assertEquals(14L, extract(MAP, 0).get("Symbols/__TEXT/__text/build/src/app.c/operator\\\"\\\"_c(int)"));
	}
}
