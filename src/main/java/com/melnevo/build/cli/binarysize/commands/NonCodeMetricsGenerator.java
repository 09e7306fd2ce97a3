package com.melnevo.build.cli.binarysize.commands;

import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolInformation;
import com.melnevo.build.cli.binarysize.dwarf.DwarfSymbolResolver;
import com.melnevo.build.cli.binarysize.dwarf.EDwarfTagType;
import com.melnevo.build.cli.binarysize.map.MapFileInformation;
import com.melnevo.build.cli.binarysize.map.MapObjectFile;
import com.melnevo.build.cli.binarysize.map.MapSectionEntry;
import com.melnevo.build.cli.binarysize.map.MapSymbolEntry;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Handles the generation of the actual NonCodeMetricEntries from the given MapFileInformation and a resolver.
 * It uses the added information from the resolver, if available.
 */
public class NonCodeMetricsGenerator {

	public static final String SYMBOL_PREFIX = "Symbols";
	public static final String PADDING_PREFIX = "Paddings";

	/**
	 * Sorts by ascending address, then by descending size. A range therefore always comes before
	 * the ranges nested in it, even when they share a start address. buildParentIndices depends on
	 * this order.
	 */
	private static final Comparator<DwarfSymbolInformation> DWARF_SYMBOL_INFORMATION_COMPARATOR = Comparator.comparing(
			DwarfSymbolInformation::address).thenComparing(Comparator.comparing(DwarfSymbolInformation::size).reversed());

	private NonCodeMetricsGenerator() {
	}

	/**
	 * Creates a list of NonCodeMetricsEntries from the given MapFileInformation and DwarfSymbolResolver. The
	 * possibility to extract the file path using a list of {@link Pattern patterns} is provided with
	 * {@link DwarfSymbolInformation#file()} and {@link SymbolInformation#filePath}.
	 */
	public static List<NonCodeMetricsEntry> generate(MapFileInformation mapFileInformation,
			DwarfSymbolResolver symbolResolver, String sizeMetricId, boolean disableInlinedFunctionHandling,
			List<Pattern> pathExtractionPatterns, String metricPathPrefix) {
		Map<Integer, NonCodeMetricEntryInternal> symbolHashToMetric = new HashMap<>();
		for (int i = 0; i < mapFileInformation.symbols().size(); i++) {
			MapSymbolEntry symbol = mapFileInformation.symbols().get(i);
			MapObjectFile objectFile = mapFileInformation.objectFiles().get(symbol.fileId());
			MapSectionEntry section = symbol.section();

			// Initialize with object file path + mangled symbol name
			SymbolInformation symbolInfo = SymbolInformation.fromMapSymbol(objectFile, symbol);
			long symbolSize = symbol.size();

			// Without a DWARF match, the map-file name and object file path stay in use.
			DwarfSymbolInformation dwarfSymbolInformation = symbolResolver.resolveLongestSymbolAt(symbol.address())
					.orElse(null);
			if (dwarfSymbolInformation != null) {
				// Update object file path + mangled symbol name to the contents from the DWARF debug information
				symbolInfo = SymbolInformation.fromDwarfSymbol(dwarfSymbolInformation, pathExtractionPatterns);
				if (!disableInlinedFunctionHandling) {
					// Only SUBPROGRAM symbols are split into inlined functions, and other DWARF
					// tags keep their full size.
					if (dwarfSymbolInformation.type() == EDwarfTagType.SUBPROGRAM) {
						// We have a regular function in a compilation unit
						List<DwarfSymbolInformation> inlinedFunctions = symbolResolver.getInlinedFunctions(
								symbol.address(), symbol.size());

						// Subtract the size of the inlined functions from the size of the "parent" symbol, if there
						// are any
						long aggregatedSizeOfInlineFunctions = NonCodeMetricsGenerator.handleInlineFunctionsInSubprogram(
								inlinedFunctions, pathExtractionPatterns, metricPathPrefix, section, symbolHashToMetric);
						// The parent symbol is reported with only the bytes not attributed to its
						// inlined functions.
						symbolSize -= aggregatedSizeOfInlineFunctions;
					}
				}
			}
			String nonCodeMetricPath = NonCodeMetricsGenerator.createNonCodeMetricPath(metricPathPrefix,
					NonCodeMetricsGenerator.extractAndCleanPath(symbolInfo.filePath, pathExtractionPatterns), section,
					symbolInfo.symbolName, false);

			// Add the size to the overall metric size report
			NonCodeMetricEntryInternal newMetricsEntry = NonCodeMetricEntryInternal.withSize(nonCodeMetricPath,
					symbolInfo.content, symbolSize);
			NonCodeMetricsGenerator.putOrAggregateMetricEntry(symbolInfo.symbolHash, newMetricsEntry, symbolHashToMetric);

			if (symbol.padding() > 0) {
				// We now also add the size of the padding to the metrics.
				String paddingSymbolPath = NonCodeMetricsGenerator.createNonCodeMetricPath(metricPathPrefix,
						NonCodeMetricsGenerator.extractAndCleanPath(symbolInfo.filePath(), pathExtractionPatterns),
						symbol.section(), symbolInfo.symbolName, true);
				// Padding is keyed by the hash of its own path, separate from the symbol entry, so
				// paddings with the same path are summed.
				int pathHash = Objects.hash(paddingSymbolPath);
				NonCodeMetricEntryInternal newPaddingSymbolEntry = NonCodeMetricEntryInternal.withSize(paddingSymbolPath,
						null, symbol.padding());
				NonCodeMetricsGenerator.putOrAggregateMetricEntry(pathHash, newPaddingSymbolEntry, symbolHashToMetric);
			}
		}

		CounterSet<String> existingMetricPathsAndCounts = new CounterSet<>();

		// Sorting places equal paths next to each other. The first one keeps its path, and later
		// ones get _1, _2 and so on.
		return new ArrayList<>(symbolHashToMetric.values().stream().sorted(Comparator.comparing(
				NonCodeMetricEntryInternal::path)).map(internal -> createDistinctEntry(internal, sizeMetricId,
				existingMetricPathsAndCounts)).toList());
	}

	/**
	 * To ensure that every {@link NonCodeMetricsEntry} has a distinct path, each path gets a counter that increments
	 * each time a similar path is found in the given {@link CounterSet}.
	 */
	private static NonCodeMetricsEntry createDistinctEntry(NonCodeMetricEntryInternal internal, String sizeMetricId,
			CounterSet<String> existingMetricPathsAndCounts) {
		String path = internal.path;
		// The count is read before incrementing, so the first occurrence gets 0 and no suffix.
		int count = existingMetricPathsAndCounts.getValue(path);
		existingMetricPathsAndCounts.inc(path);
		if (count > 0) {
			path = path + "_" + count;
		}
		// Every entry here comes from withSize, so SYMBOL_SIZE is always present. Map.of would
		// reject a null value.
		return new NonCodeMetricsEntry(path, internal.content, Map.of(sizeMetricId, internal.metrics.get(
				NonCodeMetric.SYMBOL_SIZE)));
	}

	/**
	 * When a program is built with inline functions in it, we do not want this to show up as a single symbol, i.e. a
	 * data point in our metrics. Thus, we will extract the symbols for those inlined functions from the DWARF debug
	 * symbols, create a data point for each of the symbols and subtract their size from the "parent" DWARF symbol.
	 *
	 * @implNote We assume that inline functions do not arrive in multiple sections. This should hold, since
	 *         compilers/GNU ld can not/will not create such a situation when building from C/C++ sources. However,
	 *         someone handcrafting asm code could potentially create such a a situation.
	 */
	private static long handleInlineFunctionsInSubprogram(List<DwarfSymbolInformation> inlinedFunctions,
			List<Pattern> compiledExtractionPatterns, String metricPathPrefix, MapSectionEntry section,
			Map<Integer, NonCodeMetricEntryInternal> symbolHashToMetric) {
		if (inlinedFunctions.isEmpty()) {
			return 0;
		}
		List<NonCodeMetricEntryInternal> inlinedFunctionMetricEntries = NonCodeMetricsGenerator.buildNonCodeEntriesForInlineFunctions(
				inlinedFunctions, compiledExtractionPatterns, metricPathPrefix, section);
		long aggregatedSize = 0;
		// buildNonCodeEntriesForInlineFunctions sorts inlinedFunctions in place, so index i here
		// refers to the same symbol as entry i. Both lists must keep that shared order.
		for (int i = 0; i < inlinedFunctions.size(); i++) {
			NonCodeMetricEntryInternal nonCodeMetricEntry = inlinedFunctionMetricEntries.get(i);
			// This sums net sizes after the parent subtraction, so it equals the total of the
			// outermost inlined ranges: 24 + 4 + 4 = 32 in the example above.
			aggregatedSize += nonCodeMetricEntry.metrics.get(NonCodeMetric.SYMBOL_SIZE);
			int inlinedSymbolHash = inlinedFunctions.get(i).getSignatureAndLocationHash();
			putOrAggregateMetricEntry(inlinedSymbolHash, nonCodeMetricEntry, symbolHashToMetric);
		}
		return aggregatedSize;
	}

	/**
	 * If an inline function is present at multiple places, it can show up in multiple symbol contributions in the .map
	 * file. If we store the inline functions in metrics, we can end up reporting inline functions with the same name
	 * multiple times. If we use the address of the inline functions, we don't get rid of the duplicates because the add
	 * resolved by the .debug_info section is relative to the start of the object file. So, when it is duplicated
	 * between object files, the same relative address can occur multiple times. Thus, we aggregate inline functions
	 * with the same location in the same file. This will e.g. sum up inline functions for every template function
	 * instantiation.
	 *
	 * @param symbolHashToMetric A map from symbol hash to the aggregated {@link NonCodeMetricEntryInternal} for the
	 *            given symbol.
	 */
	private static void putOrAggregateMetricEntry(int symbolHash, NonCodeMetricEntryInternal newEntry,
			Map<Integer, NonCodeMetricEntryInternal> symbolHashToMetric) {
		// Entries are keyed only by the int hash. On a repeat, the new entry replaces the old one,
		// keeping its own path and content with the two sizes summed.
		NonCodeMetricEntryInternal existingEntry = symbolHashToMetric.get(symbolHash);
		if (existingEntry == null) {
			// first occurrence of that symbol
			symbolHashToMetric.put(symbolHash, newEntry);
		} else {
			// Duplicated occurrence
			long aggregatedSize = existingEntry.metrics()
					.getOrDefault(NonCodeMetric.SYMBOL_SIZE, 0L) + newEntry.metrics.getOrDefault(NonCodeMetric.SYMBOL_SIZE,
					0L);
			// Mutates the new entry's metrics map, which withSize creates as a mutable HashMap.
			newEntry.metrics().put(NonCodeMetric.SYMBOL_SIZE, aggregatedSize);
			symbolHashToMetric.put(symbolHash, newEntry);
		}
	}

	/**
	 * Builds {@link NonCodeMetricEntryInternal} from the given inline functions and subtracts their size from the
	 * "parent" DWARF symbol.
	 */
	private static List<NonCodeMetricEntryInternal> buildNonCodeEntriesForInlineFunctions(
			List<DwarfSymbolInformation> inlinedFunctionSymbols, List<Pattern> compiledExtractionPatterns,
			String metricPathPrefix, MapSectionEntry section) {
		if (inlinedFunctionSymbols.isEmpty()) {
			return Collections.emptyList();
		}

		// We sort the inlinedFunctionSymbols by their start address, such that functions with the
		// longest length come first in case of parent-child relation. If we choose to change, process functions in
		// reverse order and exclude the parent and grandparent's space usage
		inlinedFunctionSymbols.sort(DWARF_SYMBOL_INFORMATION_COMPARATOR);

		int[] parentIndices = buildParentIndices(inlinedFunctionSymbols);

		List<NonCodeMetricEntryInternal> entries = new ArrayList<>(inlinedFunctionSymbols.size());

		for (int i = 0; i < inlinedFunctionSymbols.size(); i++) {
			DwarfSymbolInformation inlinedFunctionSymbol = inlinedFunctionSymbols.get(i);
			String filePath = NonCodeMetricsGenerator.extractAndCleanPath(inlinedFunctionSymbol.file(),
					compiledExtractionPatterns);
			String content = JsonUtils.serializeToJSON(inlinedFunctionSymbol.withFile(filePath));

			// If any, subtract space usage from parent
			if (parentIndices[i] >= 0) {
				// This lookup is valid because the parent index is always lower than i, so the
				// parent entry is already in the list.
				Map<NonCodeMetric, Long> parentMetrics = entries.get(parentIndices[i]).metrics;
				Long oldParentValue = parentMetrics.get(NonCodeMetric.SYMBOL_SIZE);
				// The child's full size is taken only from its nearest enclosing parent, so each
				// entry keeps just its own bytes. Example: A of size 32 holds B of size 8, which
				// holds C of size 4. The results are A 24, B 4 and C 4.
				parentMetrics.put(NonCodeMetric.SYMBOL_SIZE, oldParentValue - inlinedFunctionSymbol.size());
			}

			String nonCodeMetricPath = NonCodeMetricsGenerator.createNonCodeMetricPath(metricPathPrefix, filePath,
					section, inlinedFunctionSymbol.name(), false);

			// Add to metric to report, the size might still be modified by a (grand)child
			entries.add(NonCodeMetricEntryInternal.withSize(nonCodeMetricPath, content, inlinedFunctionSymbol.size()));
		}

		return entries;
	}

	/**
	 * Expects the list sorted with DWARF_SYMBOL_INFORMATION_COMPARATOR. The stack holds ranges
	 * that are still open, and a range ending at or before the current start is popped. Example: A
	 * at 0x10 with size 0x20, B at 0x14 with size 8, C at 0x20 with size 4. Both B and C get A as
	 * parent, because B ends at 0x1C. A parent index is always smaller than its child's index.
	 */
	private static int[] buildParentIndices(List<DwarfSymbolInformation> inlinedFunctionSymbols) {
		// Initialize the array with -1, signaling that there is no parent
		int[] parentIndices = new int[inlinedFunctionSymbols.size()];
		Arrays.fill(parentIndices, -1);

		// Keeps the indices of the symbols that may still be parents of the following symbols
		Stack<Integer> stack = new Stack<>();

		for (int i = 0; i < inlinedFunctionSymbols.size(); i++) {
			DwarfSymbolInformation current = inlinedFunctionSymbols.get(i);

			while (!stack.isEmpty()) {
				DwarfSymbolInformation top = inlinedFunctionSymbols.get(stack.peek());

				// No more possible parents for the current symbol
				if (top.address() + top.size() <= current.address()) {
					stack.pop();
				} else {
					break;
				}
			}

			// The top of the stack is the parent of our current symbol
			if (!stack.isEmpty()) {
				parentIndices[i] = stack.peek();
			}

			stack.push(i);
		}

		return parentIndices;
	}

	/**
	 * Extracts the file path from a given path using the single group of the first matching {@link Pattern} and
	 * cleans it, so that it starts with a separator. If no pattern matches, the given path is returned unchanged.
	 */
	private static String extractAndCleanPath(String filePath, List<Pattern> compiledPathExtractionPatterns) {
		for (Pattern extractionPattern : compiledPathExtractionPatterns) {
			Matcher token = extractionPattern.matcher(filePath);
			// matches() needs the whole path to match, and only patterns with exactly one group
			// are used. Patterns with any other group count are skipped even if they match.
			if (token.matches() && token.groupCount() == 1) {
				String path = token.group(1);
				// An empty group is reported, but processing continues and the cleaned result is
				// still returned.
				if (path.isEmpty()) {
					UserLogUtils.notifyErrorWithoutStackTrace("The path " + filePath +
							" matches to the following pattern, but the matching group is empty: " +
							extractionPattern.pattern());
				}
				path = UniformPathUtils.normalizeAllSeparators(path);
				path = UniformPathUtils.cleanPath(path);
				return StringUtils.ensureStartsWith(path, UniformPathUtils.SEPARATOR);
			}
		}
		// With no patterns, the path passes through silently. With patterns but no match, an error
		// is logged and the raw path is returned.
		if (!compiledPathExtractionPatterns.isEmpty()) {
			UserLogUtils.notifyErrorWithoutStackTrace(
					"The path " + filePath + " does not match any of the given path extraction patterns.");
		}
		return filePath;
	}

	/**
	 * Constructs a path for a non-code metrics entry in the form
	 * <code>[prefix/]Symbols|Paddings/segment/section{filePath}[/symbolName]</code>. If the section is `null`, the
	 * section path is '&lt;&lt;dead&gt;&gt;'.
	 *
	 * @param metricPathPrefix Prefix for a non-code metric's path. Ignored if 'null' or empty.
	 * @param filePath Can be 'null'. Appended as is.
	 * @param section Can be 'null'.
	 * @param symbolName Can be 'null'.
	 */
	public static String createNonCodeMetricPath(String metricPathPrefix, @Nullable String filePath,
			MapSectionEntry section, @Nullable String symbolName, boolean isPaddingEntry) {
		String sectionPath;
		if (section == null) {
			sectionPath = "<<dead>>";
		} else {
			sectionPath = section.segment() + "/" + section.section();
		}

		String prefixString;
		if (isPaddingEntry) {
			prefixString = PADDING_PREFIX;
		} else {
			prefixString = SYMBOL_PREFIX;
		}

		String filePathString = "";
		if (filePath != null) {
			filePathString = filePath;
		}
		String symbolNameString = "";
		if (symbolName != null) {
			symbolNameString = "/" + symbolName;
		}
		// filePath is appended without a separator. A cleaned path starting with one yields, for
		// example, "Symbols/FLASH/.text/src/a.c/main", with "fw/" in front when the prefix is
		// "fw".
		String metricPath = prefixString + "/" + sectionPath + filePathString + symbolNameString;
		if (StringUtils.isEmpty(metricPathPrefix)) {
			return metricPath;
		} else {
			return StringUtils.ensureEndsWith(metricPathPrefix, "/") + metricPath;
		}
	}

	enum NonCodeMetric {
		SYMBOL_SIZE
	}

	/**
	 * Internal representation of a {@link NonCodeMetricsEntry} which can easily be updated with different metrics.
	 */
	public record NonCodeMetricEntryInternal(String path, @Nullable String content, Map<NonCodeMetric, Long> metrics) {
		public static NonCodeMetricEntryInternal withSize(String path, @Nullable String content, long size) {
			// The map must be mutable because sizes are updated in place during aggregation and
			// parent subtraction.
			return new NonCodeMetricEntryInternal(path, content, new HashMap<>(Map.of(NonCodeMetric.SYMBOL_SIZE, size)));
		}
	}

	private record SymbolInformation(String filePath, String symbolName, String content, int symbolHash) {

		private static SymbolInformation fromMapSymbol(MapObjectFile objectFile, MapSymbolEntry mapSymbol) {
			// Map symbols with equal address and size share a hash and are summed into one entry.
			return new SymbolInformation(objectFile.filePath(), mapSymbol.name(), null, Objects.hash(mapSymbol.address(),
					mapSymbol.size()));
		}

		private static SymbolInformation fromDwarfSymbol(DwarfSymbolInformation dwarfSymbolInformation,
				List<Pattern> compiledExtractionPatterns) {
			String filePath = NonCodeMetricsGenerator.extractAndCleanPath(dwarfSymbolInformation.file(),
					compiledExtractionPatterns);
			String contentWithCleanedFilePath = JsonUtils.serializeToJSON(dwarfSymbolInformation.withFile(filePath));
			// Keeps the raw DWARF file path, because generate runs extractAndCleanPath on it when
			// building the metric path. The JSON content already carries the cleaned path.
			return new SymbolInformation(dwarfSymbolInformation.file(), dwarfSymbolInformation.name(),
					contentWithCleanedFilePath, dwarfSymbolInformation.getSignatureAndLocationHash());
		}
	}

}
