/*
 * Converts a linker map file and a DWARF dump into a JSON list of non-code metric entries. call
 * parses the DWARF dump into a symbol resolver and parses the map file. It then drops symbols that
 * have no section or lie in ignored segments, and NonCodeMetricsGenerator builds the entries. The
 * unfiltered entries are checked against the map file before the include and exclude patterns
 * remove entries. The file is written even when the check fails; only the exit code reports the
 * failure.
 */
package com.melnevo.build.cli.binarysize.commands;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.build.cli.binarysize.dwarf.DwarfDebuggingInformationEntry;
import com.melnevo.build.cli.binarysize.dwarf.DwarfDumpParser;
import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolResolver;
import com.melnevo.build.cli.binarysize.map.MapFileInformation;
import com.melnevo.build.cli.binarysize.map.MapFileParser;
import com.melnevo.build.cli.binarysize.map.MapSectionEntry;
import com.melnevo.build.cli.binarysize.map.MapSymbolEntry;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CounterSet;

import picocli.CommandLine;

@CommandLine.Command(
		name = "extract",
		description = "Extracts binary size data from a .map file into a non-code metric report.",
		footer = "Refer to <https://docs.melnevo.com/reference/melnevo-dev/#the-extract-binarysize-command> for further information."
)
public class ExtractBinarySizeCommand implements Callable<Integer> {

	/**
	 * Returned when the output file already exists; in that case nothing is parsed or written.
	 */
	private static final int ERROR_CODE_GENERAL_ERROR = 1;
	/**
	 * Returned after the output has been written, when the size check or the duplicate-path check
	 * fails.
	 */
	private static final int ERROR_CODE_SANITY_CHECK_FAILED = 64;

	@CommandLine.Option(
			names = {"-m", "--map"},
			description = "Path of the linker map file.",
			required = true,
			paramLabel = "<mapPathName>"
	)
	public Path mapFilePath;

	@CommandLine.Option(
			names = {"-d", "--dwarf"},
			description = "Path of the .dwarfdump file containing the debug-info section.",
			required = true,
			paramLabel = "<dwarfPathName>"
	)
	public Path dwarfFilePath;

	/**
	 * These are compiled with java.util.regex in call, so a malformed pattern throws only after
	 * both input files have been parsed.
	 */
	@CommandLine.Option(
			names = {"-p", "--path-extraction-pattern"},
			description = """
					Java regex describing the extraction pattern for file paths. The regex must contain exactly one matching group that determines the part of the file path that should be preserved. \
					Multiple patterns can be given by using this option multiple times. \
					If no extraction pattern is given, the whole path is matched. \
					Example: /some/path/[^/]*/follow/(.*)""",
			arity = "0..*",
			required = false,
			paramLabel = "<pathExtractionPatterns>"
	)
	public final List<String> pathExtractionPatterns = new ArrayList<>();

	@CommandLine.Option(
			names = {"-t", "--metric"},
			description = "ID of the size metric, default is 'size'.",
			defaultValue = "size",
			paramLabel = "<metricId>"
	)
	public String metricId;

	@CommandLine.Option(
			names = {"-o", "--output"},
			description = "Path of the output file in JSON format.",
			required = true,
			paramLabel = "<outputPathName>"
	)
	public Path outputFilePath;

	@CommandLine.Option(
			names = "--include-path-pattern",
			description = """
					Java regex describing the paths of symbols that will be exported. \
					If you are filtering for functions, consider that the path contains the function signature (parameter types). \
					Multiple patterns can be given by using this option multiple times. \
					Paths are included if any include pattern matches and none of the exclude patterns matches. \
					If no include pattern is given, we export all paths except those matched by --exclude-path-pattern. \
					Exclude patterns are prioritized over include patterns. \
					Example: .*/test/.*/myFunction\\(const int &\\)""",
			arity = "0..*",
			required = false,
			paramLabel = "<includePathPattern>"
	)
	public final List<String> pathIncludePatterns = new ArrayList<>();

	@CommandLine.Option(
			names = "--exclude-path-pattern",
			description = """
					Java regex describing the paths of symbols that will not be exported. \
					If you are filtering for functions, consider that the path contains the function signature (parameter types). \
					Multiple patterns can be given by using this option multiple times. \
					Paths are excluded if any exclude pattern matches. \
					If no exclude pattern is given, we don't exclude paths. \
					Exclude patterns are prioritized over include patterns. \
					Example: .*/test/.*/myFunction\\(const int &\\)""",
			arity = "0..*",
			required = false,
			paramLabel = "<excludePathPattern>"
	)
	public final List<String> pathExcludePatterns = new ArrayList<>();

	/**
	 * A boxed Boolean with a false default; giving the bare flag sets it to true.
	 */
	@CommandLine.Option(
			names = "--disable-inlined-function-handling",
			description = "Disables the creation of non-code metric entries for inlined functions.",
			required = false,
			paramLabel = "<disableInlinedFunctionHandling>"
	)
	public Boolean disableInlinedFunctionHandling = false;

	/**
	 * Stays null when the option is not given, and then no segment filtering happens.
	 */
	@CommandLine.Option(
			names = "--first-ignored-segment-pattern",
			description = """
					Java regex describing the names of the first map-file segment to ignore. \
					If a segment in a map file matches, then symbols from this segment and any following segments are ignored. \
					By default, no segments are ignored. \
					Example option value: __PATCH""",
			required = false,
			paramLabel = "<firstIgnoredSegmentPattern>"
	)
	public String firstIgnoredSegmentPattern;

	@CommandLine.Option(
			names = "--metric-path-prefix",
			description = "Path prefix added to all metric entry paths. Used to group data.",
			required = false,
			paramLabel = "<metricPathPrefix>")
	public String metricPathPrefix;

	@Override
	public Integer call() throws Exception {
		File outputFile = outputFilePath.toFile();
		// Checked first, so an existing report is never overwritten and no parsing work is done.
		if (outputFile.exists()) {
			UserLogUtils.notifyErrorWithoutStackTrace("File for output path already exists and will not be overridden.");
			return ERROR_CODE_GENERAL_ERROR;
		}

		List<DwarfDebuggingInformationEntry> topLevelDies = parseDwarfReport(dwarfFilePath);
		DwarfSymbolResolver symbolResolver = DwarfSymbolResolver.createAndExtractSymbols(topLevelDies);

		MapFileInformation mapFileInformation = parseMapFile(mapFilePath);

		// Filter symbols by segment
		Set<MapSectionEntry> sectionsInIgnoredSegments = determineSectionsInIgnoredSegments(mapFileInformation);
		// Symbols are removed in place from the parsed list, so the generator and the sanity check
		// see only the symbols that remain.
		mapFileInformation.symbols()
				.removeIf(symbol -> symbol.section() == null || sectionsInIgnoredSegments.contains(symbol.section()));

		List<Pattern> compiledPathExtractionPatterns = pathExtractionPatterns.stream().map(Pattern::compile).toList();

		List<NonCodeMetricsEntry> nonCodeMetrics = NonCodeMetricsGenerator.generate(
				mapFileInformation,
				symbolResolver,
				metricId,
				disableInlinedFunctionHandling,
				compiledPathExtractionPatterns,
				metricPathPrefix
		);

		Optional<String> sanityErrorMessage = sanityCheckExtractedSizeMetricEntries(nonCodeMetrics, metricId,
				mapFileInformation
		);
		sanityErrorMessage.ifPresent(UserLogUtils::notifyErrorWithoutStackTrace);
		// Filtering runs after the sanity check, so the check always compares the full set of
		// generated entries with the map file, not the exported subset.
		filterEntries(nonCodeMetrics, pathIncludePatterns, pathExcludePatterns);
		writeNonCodeMetricsToJsonFile(nonCodeMetrics, outputFile);

		return sanityErrorMessage.isPresent() ? ERROR_CODE_SANITY_CHECK_FAILED : 0;
	}

	/**
	 * Collects the sections of the first segment that matches firstIgnoredSegmentPattern, plus
	 * every section at a higher address. For example, sections at 0x100 (segment A), 0x200
	 * (segment B) and 0x300 (segment C) with pattern B give the set {0x200, 0x300}. The pattern
	 * must match the whole segment name. The set is empty when the pattern is null, there are no
	 * sections, or nothing matches.
	 */
	private Set<MapSectionEntry> determineSectionsInIgnoredSegments(MapFileInformation mapFileInformation) {
		Set<MapSectionEntry> sectionsInIgnoredSegments = new HashSet<>();
		if (mapFileInformation.sections() != null && firstIgnoredSegmentPattern != null) {
			Pattern ignoredSegmentPattern = Pattern.compile(firstIgnoredSegmentPattern);
			// Sort the sections before determining the first matching segment to handle the segments in their order of
			// address ascending. We shouldn't rely on the order in the map file to be sorted correctly.
			boolean foundMatch = false;
			for (MapSectionEntry section : mapFileInformation.sections().stream()
					.sorted(Comparator.comparing(MapSectionEntry::address)).toList()) {
				if (!foundMatch && ignoredSegmentPattern.matcher(section.segment()).matches()) {
					foundMatch = true;
				}
				if (foundMatch) {
					sectionsInIgnoredSegments.add(section);
				}
			}
		}
		return sectionsInIgnoredSegments;
	}

	/**
	 * Returns a message for the first check that fails, or empty when both pass. The map size is
	 * the span from the first symbol's address to the end of the last symbol, taken in list order,
	 * so gaps between symbols also count. The sum of the metric values under sizeMetricId must
	 * equal that span exactly. If it does, a second check rejects any path that occurs more than
	 * once after trailing whitespace is stripped.
	 */
	@VisibleForTesting
	static Optional<String> sanityCheckExtractedSizeMetricEntries(
			List<NonCodeMetricsEntry> nonCodeMetrics,
			String sizeMetricId, MapFileInformation mapFileInformation
	) {
		if (mapFileInformation.symbols().isEmpty()) {
			// No symbol is left (e.g. all segments are ignored), so there is nothing to compare
			return Optional.empty();
		}
		// Example: the first symbol is at 0x1000 and the last is at 0x1800 with size 0x40, so the
		// metrics must add up to 0x1840 - 0x1000 = 0x840 bytes.
		long startAddress = mapFileInformation.symbols().getFirst().address();
		long endAddress =
				mapFileInformation.symbols().getLast().address() + mapFileInformation.symbols().getLast().size();
		long sizeInMapFile = endAddress - startAddress;

		long sizeInMetrics = 0;
		for (NonCodeMetricsEntry nonCodeMetricEntry : nonCodeMetrics) {
			// Entries that have no value for the size metric add nothing to the sum.
			Long size = nonCodeMetricEntry.metrics().get(sizeMetricId);
			if (size != null) {
				sizeInMetrics += size;
			}
		}

		if (sizeInMetrics > sizeInMapFile) {
			return Optional.of("Sum of entries in extracted metrics (" + sizeInMetrics
					+ ") is greater than sum of entries in map file ("
					+ sizeInMapFile
					+ "). Difference: "
					+ Math.abs(sizeInMapFile - sizeInMetrics));
		} else if (sizeInMapFile > sizeInMetrics) {
			return Optional.of("Sum of entries in extracted metrics (" + sizeInMetrics
					+ ") is smaller than sum of entries in map file ("
					+ sizeInMapFile
					+ "). Difference: "
					+ Math.abs(sizeInMapFile - sizeInMetrics));
		}

		// This sanity check assumes that we are not in an ignored segment (if we have one).
		// This sanity check is only useful if there are multiple files measured and compiled
		if (nonCodeMetrics.isEmpty()) {
			// With no entries the metric sum is zero, so reaching this line means the map span was
			// zero too. The early return also avoids calling getFirst on an empty key list below.
			return Optional.empty();
		}
		CounterSet<String> countMetricPaths = new CounterSet<>();
		for (NonCodeMetricsEntry nonCodeMetricEntry : nonCodeMetrics) {
			countMetricPaths.inc(nonCodeMetricEntry.path().stripTrailing());

		}
		// The first key from getKeysByValueDescending is taken as the most frequent path, and only
		// that path's count is reported.
		String maxOccurringPath = countMetricPaths.getKeysByValueDescending().getFirst();
		int count = countMetricPaths.getValue(maxOccurringPath);
		if (count > 1) {
			return Optional.of("There are multiple metric entries (" + count
					+ ") generated for path (ignoring whitespace at the end): " + maxOccurringPath + ".");
		}
		return Optional.empty();
	}


	/**
	 * Removes in place every entry whose path IncludeExcludeRegexSupport does not report as
	 * included.
	 */
	private static void filterEntries(
			List<NonCodeMetricsEntry> nonCodeMetrics, List<String> pathIncludePatterns,
			List<String> pathExcludePatterns
	) throws IOException {
		IncludeExcludeRegexSupport patternSupport = new IncludeExcludeRegexSupport(pathIncludePatterns,
				pathExcludePatterns
		);
		nonCodeMetrics.removeIf(entry -> !patternSupport.isIncluded(entry.path()));
	}

	private static void writeNonCodeMetricsToJsonFile(
			List<NonCodeMetricsEntry> nonCodeMetricsEntries, File outputFile
	) throws IOException {
		// Jackson writes the list as a JSON array of objects with the keys path, content and
		// metrics.
		JsonUtils.getObjectMapper().writeValue(outputFile, nonCodeMetricsEntries);
	}

	/**
	 * The reader is closed as soon as parse returns or throws, so the parser must read everything
	 * it needs within parse.
	 */
	@VisibleForTesting
	static List<DwarfDebuggingInformationEntry> parseDwarfReport(Path dwarfFilePath) throws IOException {
		try (FileReader dwarfFileReader = new FileReader(dwarfFilePath.toFile(), StandardCharsets.UTF_8)) {
			DwarfDumpParser parser = new DwarfDumpParser(dwarfFileReader);
			return parser.parse();
		}
	}

	@VisibleForTesting
	static MapFileInformation parseMapFile(Path mapFilePath) throws IOException {
		// Reads the map file as UTF-8, whatever the platform's default charset is.
		try (FileReader mapFileReader = new FileReader(mapFilePath.toFile(), StandardCharsets.UTF_8)) {
			MapFileParser mapFileParser = new MapFileParser(mapFileReader);
			return mapFileParser.parse();
		}
	}

}
