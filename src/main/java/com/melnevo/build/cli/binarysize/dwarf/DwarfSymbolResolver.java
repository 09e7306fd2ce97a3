/*
 * Builds a table from addresses to named symbols (variables, functions and inlined calls) out of a
 * tree of DWARF debugging entries whose attributes are held as text. Construction takes two
 * passes. First every entry in the tree is indexed by its decoded offset. Then a pre-order walk
 * parses each variable, subprogram and inlined-subroutine entry, following abstract-origin and
 * specification references through that index to the entry that carries name, file and line.
 * Attribute text is split by regexes into a form type and a normalized value before addresses,
 * sizes and strings are read, and malformed text fails a Preconditions check. After construction,
 * callers query the table by exact address or by address range.
 */
package com.melnevo.build.cli.binarysize.dwarf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Extracts symbols from DWARF debugging information.
 */
public class DwarfSymbolResolver {

	/**
	 * Name that getName returns for an entry with no DW_AT_name attribute.
	 */
	public static final String ANONYMOUS_NAME = "anonymous";

    // Various DWARF debugging information attribute names
    private static final String DECL_FILE_ATTRIBUTE_NAME = "DW_AT_decl_file";
    private static final String DECL_LINE_ATTRIBUTE_NAME = "DW_AT_decl_line";
    private static final String ABSTRACT_ORIGIN_ATTRIBUTE_NAME = "DW_AT_abstract_origin";
    private static final String LOCATION_ATTRIBUTE_NAME = "DW_AT_location";
    private static final String LOW_PC_ATTRIBUTE_NAME = "DW_AT_low_pc";
    private static final String HIGH_PC_ATTRIBUTE_NAME = "DW_AT_high_pc";
    private static final String NAME_ATTRIBUTE_NAME = "DW_AT_name";
    private static final String TYPE_ATTRIBUTE_NAME = "DW_AT_type";
    /**
     * Only the presence of this attribute matters: isArtificial never looks at its value.
     */
    private static final String ARTIFICIAL_ATTRIBUTE_NAME = "DW_AT_artificial";
    /**
     * An entry carrying this attribute is redirected to the referenced declaration entry, which
     * supplies name, file and line.
     */
    private static final String SPECIFICATION_ATTRIBUTE_NAME = "DW_AT_specification";
    private static final String CALLING_CONVENTION_ATTRIBUTE_NAME = "DW_AT_calling_convention";

    /**
     * Matches attributes with data type and attribute value, e.g., {@code [DW_FORM_udata]	(1)}
     */
    private static final Pattern DWARF_ATTRIBUTE_WITH_TYPE_PATTERN = Pattern.compile("\\[DW_FORM_(?<type>\\w+)]\\s+"
            + "(?<value>\\(.+\\))");

    /**
     * A DWARF FORM REF looks like:
     *
     * <pre>
     * [DW_FORM_ref4]  (0x00000551 => {0x00000551} "PtrQOwnerStack_PtrQCellMap_FiQAstQObjectgS1_4Enum")
     * </pre>
     */
    private static final Pattern DWARF_FORM_REF_PATTERN =
            Pattern.compile("\\(.+=>\\s\\{(?<address>0x[0-9a-f]+)}\\s\"(?<name>.+)\"\\)", Pattern.DOTALL);

    /**
     * Regex extracting the location of variables, e.g., {@code [DW_FORM_exprloc] (DW_OP_addr 0x40c0)}
     */
    private static final Pattern LOCATION_ADDRESS_PATTERN =
            Pattern.compile("(\\[DW_FORM_(?<type>\\w+)]\\s+)?\\(DW_OP_addr\\s(?<address>0x[0-9a-f]+)(,.+)?\\)");

    /**
     * Extracts addresses from expression locations, e.g., {@code (DW_OP_addr 0x40c0)}.
     */
    private static final Pattern DWARF_EXPR_LOC_PATTERN =
            Pattern.compile("\\(DW_OP_addr\\s(?<address>0x[0-9a-f]+)(,.+)?\\)");

    /**
     * Regex for extracting the parameter offset and name of indirect lookups, e.g.: {@code (0x00000b14 "iter")}.
     */
    private static final Pattern INDIRECT_OFFSET_PATTERN = Pattern.compile("\\((?<offset>0x[0-9a-f]+)\\s\"(?<name" +
            ">.+)\"\\)", Pattern.DOTALL);

    /**
     * Matches a decimal line number in parentheses, e.g. (42), which is the shape of a DATA value
     * after getAttribute passes it through.
     */
    private static final Pattern LOCATION_LINE_PATTERN = Pattern.compile("\\((?<line>\\d+)\\)");

    /**
     * The reluctant prefix skips anything before the quote, so (0x00000b14 "iter") yields iter.
     * DOTALL lets the quoted text span line breaks.
     */
    private static final Pattern STRING_IN_PARENTHESES_PATTERN =
            Pattern.compile("\\(.*?\"(?<string>.+)\"\\)", Pattern.DOTALL);

    /**
     * Extracts hex constants from expressions in parenthesis, e.g., {@code (0x4038)}.
     */
    private static final Pattern HEX_IN_PARENTHESES_PATTERN =
            Pattern.compile("\\((?<address>0x[0-9a-f]+)\\)");

    /**
     * Named-group keys shared by the patterns above.
     */
    private static final String ADDRESS_GROUP = "address";
    private static final String OFFSET_GROUP = "offset";
    private static final String STRING_GROUP = "string";
    private static final String LINE_GROUP = "line";
    private static final String TYPE_GROUP = "type";
    private static final String VALUE_GROUP = "value";
    private static final String NAME_GROUP = "name";

    /**
     * The relation between address and symbol might be from one to many.
     */
    private final Map<Long, List<DwarfSymbolInformation>> addressToSymbolsMap = new HashMap<>();
    /**
     * Offset-to-entry lookup for the whole tree, built before any parsing so that references
     * resolve whether they point earlier or later in the walk.
     */
    private final DwarfDebuggingInformationIndex offsetToDieIndex;

    /**
     * Private, so instances come only from createAndExtractSymbols and the map is filled before
     * any query.
     */
    private DwarfSymbolResolver(DwarfDebuggingInformationIndex offsetToDieIndex) {
        this.offsetToDieIndex = offsetToDieIndex;
    }

    /**
     * Indexing must finish before extraction because origin and specification references can point
     * to entries not yet visited.
     */
    public static DwarfSymbolResolver createAndExtractSymbols(List<DwarfDebuggingInformationEntry> topLevelDies) {
        DwarfDebuggingInformationIndex offsetToDieIndex = extractOffsetToDieIndex(topLevelDies);
        return createAndExtractSymbols(topLevelDies, offsetToDieIndex);
    }

    /**
     * Lets tests supply a prebuilt index instead of deriving one from topLevelDies.
     */
    @VisibleForTesting
    protected static DwarfSymbolResolver createAndExtractSymbols(List<DwarfDebuggingInformationEntry> topLevelDies,
                                                                 DwarfDebuggingInformationIndex offsetToDieIndex) {
        DwarfSymbolResolver symbolResolver = new DwarfSymbolResolver(offsetToDieIndex);
        symbolResolver.extractSymbols(topLevelDies);
        return symbolResolver;
    }

    /**
     * Extracts the index mapping offsets to dies for the given dies and all their children, before the symbols are
     * parsed.
     */
    private static DwarfDebuggingInformationIndex extractOffsetToDieIndex(List<DwarfDebuggingInformationEntry> dies) {
        // Builds one index per top-level entry and merges them; how duplicate offsets are handled
        // is left to DwarfDebuggingInformationIndex.merge.
        DwarfDebuggingInformationIndex offsetToDieIndex = new DwarfDebuggingInformationIndex();
        dies.forEach(die -> offsetToDieIndex.merge(extractOffsetToDieIndex(die)));
        return offsetToDieIndex;
    }

    /**
     * Alternates with the list overload: it indexes this entry, then merges the index of its
     * children's subtrees.
     */
    private static DwarfDebuggingInformationIndex extractOffsetToDieIndex(DwarfDebuggingInformationEntry die) {
        DwarfDebuggingInformationIndex offsetToDieIndex = new DwarfDebuggingInformationIndex();
        // Integer.decode reads the hex offset string, e.g. "0x00000551" becomes 1361; a value
        // above Integer.MAX_VALUE throws NumberFormatException.
        offsetToDieIndex.put(Integer.decode(die.offset()), die);
        offsetToDieIndex.merge(extractOffsetToDieIndex(die.children()));
        return offsetToDieIndex;
    }

    private void extractSymbols(List<DwarfDebuggingInformationEntry> topLevelDies) {
        topLevelDies.forEach(this::extractSymbols);
    }

    /**
     * Returns the information about a longest symbol at the given address.
     */
    public Optional<DwarfSymbolInformation> resolveLongestSymbolAt(long address) {
        // Exact-start lookup only; an address that falls inside a symbol but not at its start
        // returns empty.
        List<DwarfSymbolInformation> symbolsAtAddress = addressToSymbolsMap.get(address);
        if (symbolsAtAddress == null) {
            return Optional.empty();
        }
        // A list is created only when a symbol is added, so it is never empty. The strict
        // comparison keeps the earliest of equal sizes: sizes 16, 32, 32 return the first 32-byte
        // symbol.
        DwarfSymbolInformation longest = symbolsAtAddress.getFirst();
        for (DwarfSymbolInformation symbol : symbolsAtAddress) {
            if (symbol.size() > longest.size()) {
                longest = symbol;
            }
        }
        return Optional.of(longest);
    }

    /**
     * Returns the list of inlined functions within the address range.
     */
    public List<DwarfSymbolInformation> getInlinedFunctions(long addressRangeStart, long addressRangeSize) {
        // Scans every map entry over a half-open range: start 0x1000 with size 0x20 covers 0x1000
        // to 0x101f but not 0x1020. Results follow HashMap iteration order, which is unspecified,
        // and include only INLINED_SUBROUTINE symbols.
        List<DwarfSymbolInformation> list = new ArrayList<>();
        long addressRangeEnd = addressRangeStart + addressRangeSize;
        for (var entry : addressToSymbolsMap.entrySet()) {
            if (entry.getKey() >= addressRangeStart && entry.getKey() < addressRangeEnd) {
                for (DwarfSymbolInformation innerSymbol : entry.getValue()) {
                    if (innerSymbol.type() == EDwarfTagType.INLINED_SUBROUTINE) {
                        list.add(innerSymbol);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Pre-order: a parent is parsed before its children. ADDRESS-form abstract origins depend on
     * this, because they look up symbols already recorded.
     */
    private void extractSymbols(DwarfDebuggingInformationEntry die) {
        parseDie(die);
        die.children().forEach(this::extractSymbols);
    }

    private void parseDie(DwarfDebuggingInformationEntry die) {
        // Tags unknown to EDwarfTagType are skipped, and so are artificial entries.
        EDwarfTagType tagType = EDwarfTagType.getDwarfTagType(die.tagName()).orElse(null);
        if (tagType == null) {
            return;
        }
        if (isArtificial(die)) {
            return;
        }
        // Other known tags produce no symbol; formal parameters are read only as children, in
        // getPotentialFormalParameterTypes.
        switch (tagType) {
            case VARIABLE -> parseVariable(die);
            case SUBPROGRAM -> parseFunction(die);
            case INLINED_SUBROUTINE -> parseInlinedFunction(die);
        }
    }

    private void parseVariable(DwarfDebuggingInformationEntry variableDie) {
        Preconditions.checkArgument(EDwarfTagType.VARIABLE.hasTagName(variableDie.tagName()));
        // See variableHasNoLocationInformation for which variables are kept.
        if (variableHasNoLocationInformation(variableDie)) {
            return;
        }
        // A definition that points to a declaration is delegated so that name, file and line come
        // from the declaration.
        if (variableDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
            parseVariableSpecification(variableDie);
            return;
        }
        long address = getVariableAddress(variableDie);

        // Size stays 0 when there is no low_pc, since getSize needs both low and high pc.
        long size = 0L;
        if (variableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
            size = getSize(variableDie);
        }

        // The overload with a size argument is used so that size is not recomputed from this
        // entry's pc range.
        createDieDto(variableDie, EDwarfTagType.VARIABLE, address, null, size)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    /**
     * For subprograms the quoted name gets a parameter-type list appended: name foo with
     * parameters int and char* becomes foo(int,char*).
     */
    private static String getName(DwarfDebuggingInformationEntry die) {
        if (die.getAttribute(NAME_ATTRIBUTE_NAME) == null) {
            return ANONYMOUS_NAME;
        }
        return extractStringFromAttribute(die, NAME_ATTRIBUTE_NAME) + getPotentialFormalParameterTypes(die);
    }

    /**
     * Reads DW_AT_type raw rather than through getAttribute, so the whole raw text must be
     * parenthesised and end with a quoted string. A parameter without DW_AT_type fails the null
     * check.
     */
    private static String getTypeName(DwarfDebuggingInformationEntry die) {
        String typeValue = die.getAttribute(TYPE_ATTRIBUTE_NAME);
        Preconditions.checkNotNull(typeValue);

        Matcher token = STRING_IN_PARENTHESES_PATTERN.matcher(typeValue);
        Preconditions.checkState(token.matches());
        return token.group(STRING_GROUP);
    }

    /**
     * Only SUBPROGRAM entries get a parenthesised list; one with no formal-parameter children gets
     * "()", and every other tag gets "".
     */
    private static String getPotentialFormalParameterTypes(DwarfDebuggingInformationEntry die) {
        EDwarfTagType tagType = EDwarfTagType.getDwarfTagType(die.tagName()).orElse(null);
        if (!Objects.equals(tagType, EDwarfTagType.SUBPROGRAM)) {
            return "";
        }
        return "(" + die.children().stream()
                .filter(childDie -> EDwarfTagType.FORMAL_PARAMETR.hasTagName(childDie.tagName()))
                .map(DwarfSymbolResolver::getTypeName)
                .collect(Collectors.joining(",")) + ")";
    }

    private static String getFile(DwarfDebuggingInformationEntry die) {
        return extractStringFromAttribute(die, DECL_FILE_ATTRIBUTE_NAME);
    }

    /**
     * DATA values arrive unchanged and STRING values are rebuilt as ("text"); in both cases the
     * quoted part is returned.
     */
    private static String extractStringFromAttribute(DwarfDebuggingInformationEntry die, String attribute) {
        DwarfAttribute dwarfAttribute = getAttribute(die, attribute, EnumSet.of(EDwarfValueType.DATA,
		        EDwarfValueType.STRING));
        Matcher token = STRING_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        return token.group(STRING_GROUP);
    }

    /**
     * low_pc must be an ADDRESS or unformatted value holding one hex constant: (0x4038) yields
     * 16440.
     */
    private static long getFunctionAddress(DwarfDebuggingInformationEntry subProgramDie) {
        checkFunctionTag(subProgramDie);
        DwarfAttribute dwarfAttribute =
                getAttribute(subProgramDie, LOW_PC_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.ADDRESS));
        Matcher token = HEX_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        return Long.decode(token.group(ADDRESS_GROUP));
    }

    /**
     * Returns the raw attribute text unparsed, or empty when the attribute is absent.
     */
    private static Optional<String> getFunctionCallingConvention(DwarfDebuggingInformationEntry subProgramDie) {
        checkFunctionTag(subProgramDie);
        return Optional.ofNullable(subProgramDie.getAttribute(CALLING_CONVENTION_ATTRIBUTE_NAME));
    }

    /**
     * Accepts both tags because inlined entries also pass through getFunctionAddress.
     */
    private static void checkFunctionTag(DwarfDebuggingInformationEntry subProgramDie) {
        EDwarfTagType tagType = EDwarfTagType.getDwarfTagType(subProgramDie.tagName()).orElse(null);
        Preconditions.checkArgument(tagType == EDwarfTagType.SUBPROGRAM || tagType == EDwarfTagType.INLINED_SUBROUTINE);
    }

    /**
     * Accepts (DW_OP_addr 0x40c0), with or without a leading form tag and with optional trailing
     * operations after a comma, and returns 16576.
     */
    private static long getVariableAddress(DwarfDebuggingInformationEntry variableDie) {
        Preconditions.checkArgument(EDwarfTagType.VARIABLE.hasTagName(variableDie.tagName()));
        DwarfAttribute dwarfAttribute =
                getAttribute(variableDie, LOCATION_ATTRIBUTE_NAME,
		                EnumSet.of(EDwarfValueType.DATA, EDwarfValueType.EXPRLOC));
        Matcher token = LOCATION_ADDRESS_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        return Long.decode(token.group(ADDRESS_GROUP));
    }

    private static int getLine(DwarfDebuggingInformationEntry die) {
        DwarfAttribute dwarfAttribute =
                getAttribute(die, DECL_LINE_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.DATA));
        Matcher token = LOCATION_LINE_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        return Integer.parseInt(token.group(LINE_GROUP));
    }

    /**
     * Returns high_pc minus low_pc, and both must be ADDRESS or unformatted hex values: low
     * (0x4000) and high (0x4040) give 64.
     */
    private static long getSize(DwarfDebuggingInformationEntry die) {
        DwarfAttribute dwarfAttribute = getAttribute(die, LOW_PC_ATTRIBUTE_NAME,
		        EnumSet.of(EDwarfValueType.ADDRESS));
        Matcher token = HEX_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        String lowPcHexString = token.group(ADDRESS_GROUP);

        dwarfAttribute = getAttribute(die, HIGH_PC_ATTRIBUTE_NAME,
		        EnumSet.of(EDwarfValueType.ADDRESS));
        token = HEX_IN_PARENTHESES_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        String highPcHexString = token.group(ADDRESS_GROUP);
        return Long.decode(highPcHexString) - Long.decode(lowPcHexString);
    }

    /**
     * Expects the normalized reference shape that getAttributeValue produces: (0x00000b14 "iter")
     * yields 2836.
     */
    private static int getOffsetFromIndirectOrigin(String indirectOffsetString) {
        Matcher token = INDIRECT_OFFSET_PATTERN.matcher(indirectOffsetString);
        Preconditions.checkState(token.matches());
        return Integer.decode(token.group(OFFSET_GROUP));
    }

    /**
     * Checks run in order: no low_pc means no symbol; abstract-origin and specification entries
     * are delegated; anything left must have both decl file and decl line.
     */
    private void parseFunction(DwarfDebuggingInformationEntry subProgramDie) {
        checkFunctionTag(subProgramDie);
        if (subProgramDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) == null) {
            return;
        }
        if (subProgramDie.getAttribute(ABSTRACT_ORIGIN_ATTRIBUTE_NAME) != null) {
            parseOriginFunction(subProgramDie);
            return;
        }
        if (subProgramDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
            parseFunctionSpecification(subProgramDie);
            return;
        }

        if (hasNoLocationData(subProgramDie)) {
            return;
        }

        // This four-argument createDieDto derives the size from this entry's own pc range.
        long address = getFunctionAddress(subProgramDie);
        String callingConvention = getFunctionCallingConvention(subProgramDie).orElse(null);
        createDieDto(subProgramDie, EDwarfTagType.SUBPROGRAM, address, callingConvention)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    /**
     * The concrete entry supplies address and size, while the origin entry supplies name, file and
     * line.
     */
    private void parseOriginFunction(DwarfDebuggingInformationEntry abstractFunctionDie) {
        checkFunctionTag(abstractFunctionDie);
        DwarfAttribute abstractOriginAttribute = getAttribute(abstractFunctionDie, ABSTRACT_ORIGIN_ATTRIBUTE_NAME,
		        EnumSet.of(EDwarfValueType.REFERENCE, EDwarfValueType.ADDRESS));
        // Unformatted (EMPTY) text is treated like a reference and must already have the (0x...
        // "name") shape.
        DwarfDebuggingInformationEntry originFunctionDie = switch (abstractOriginAttribute.type()) {
            case EMPTY, REFERENCE -> {
                int offset = getOffsetFromIndirectOrigin(abstractOriginAttribute.value());
                yield offsetToDieIndex.get(offset).orElse(null);
            }
            case ADDRESS -> {
                Matcher token = HEX_IN_PARENTHESES_PATTERN.matcher(abstractOriginAttribute.value());
                Preconditions.checkState(token.matches());
                // Relies on a symbol recorded at that address by an entry visited earlier in the
                // walk; that symbol's offset then selects the origin entry.
                DwarfSymbolInformation dwarfSymbolInformation =
                        resolveLongestSymbolAt(Long.decode(token.group(ADDRESS_GROUP))).get();
                yield offsetToDieIndex.get(dwarfSymbolInformation.offset()).orElse(null);
            }
            default -> null;
        };
        if (originFunctionDie == null) {
            return;
        }

        if (isArtificial(originFunctionDie)) {
            return;
        }

        // The origin may itself point to a declaration, and only that one further level is
        // followed.
        if (originFunctionDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
            originFunctionDie = getSpecifiedDie(originFunctionDie);
            if (originFunctionDie == null) {
                return;
            }
        }

        if (hasNoLocationData(originFunctionDie)) {
            return;
        }

        // Address and size are read from the concrete entry, not from the origin.
        long address = getFunctionAddress(abstractFunctionDie);
        long size = getSize(abstractFunctionDie);

        createDieDto(originFunctionDie, EDwarfTagType.SUBPROGRAM, address, null, size)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    /**
     * Resolves the origin the same way parseOriginFunction does, but records the symbol as
     * INLINED_SUBROUTINE so getInlinedFunctions finds it. Unlike that method, it does not require
     * the origin to have file and line.
     */
    private void parseInlinedFunction(DwarfDebuggingInformationEntry inlinedFunctionDie) {
        checkFunctionTag(inlinedFunctionDie);
        if (inlinedFunctionDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) == null) {
            return;
        }

        DwarfAttribute abstractOriginAttribute = getAttribute(inlinedFunctionDie, ABSTRACT_ORIGIN_ATTRIBUTE_NAME,
		        EnumSet.of(EDwarfValueType.REFERENCE, EDwarfValueType.ADDRESS));
        DwarfDebuggingInformationEntry containedFunctionDie = switch (abstractOriginAttribute.type()) {
            case EMPTY, REFERENCE -> {
                int offset = getOffsetFromIndirectOrigin(abstractOriginAttribute.value());
                yield offsetToDieIndex.get(offset).orElse(null);
            }
            case ADDRESS -> {
                Matcher token = HEX_IN_PARENTHESES_PATTERN.matcher(abstractOriginAttribute.value());
                Preconditions.checkState(token.matches());
                DwarfSymbolInformation dwarfSymbolInformation =
                        resolveLongestSymbolAt(Long.decode(token.group(ADDRESS_GROUP))).get();
                yield offsetToDieIndex.get(dwarfSymbolInformation.offset()).orElse(null);
            }
            default -> null;
        };

        if (containedFunctionDie == null) {
            return;
        }

        if (isArtificial(containedFunctionDie)) {
            return;
        }

        // Read from the call site before following any specification, so the declaration supplies
        // only name, file and line.
        long address = getFunctionAddress(inlinedFunctionDie);
        long size = getSize(inlinedFunctionDie);

        // The three-argument overload keeps the INLINED_SUBROUTINE type and the call-site address
        // and size.
        if (containedFunctionDie.getAttribute(SPECIFICATION_ATTRIBUTE_NAME) != null) {
            parseFunctionSpecification(containedFunctionDie, address, size);
            return;
        }

        createDieDto(containedFunctionDie, EDwarfTagType.INLINED_SUBROUTINE, address, null, size)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    /**
     * Returns null when the specification is an ADDRESS form or when the referenced entry is
     * artificial. A reference to an offset not in the index fails the null check.
     */
    private @Nullable DwarfDebuggingInformationEntry getSpecifiedDie(DwarfDebuggingInformationEntry dieWithSpecification) {
        Optional<Integer> offset = getOffset(dieWithSpecification);
        if (offset.isEmpty()) {
            return null;
        }
        DwarfDebuggingInformationEntry specificationDie =
                offsetToDieIndex.get(offset.get()).orElse(null);
        Preconditions.checkNotNull(specificationDie);
        if (isArtificial(specificationDie)) {
            return null;
        }
        return specificationDie;
    }

    private void parseFunctionSpecification(DwarfDebuggingInformationEntry subProgramDie) {
        Preconditions.checkArgument(EDwarfTagType.SUBPROGRAM.hasTagName(subProgramDie.tagName()));

        // May be null; createDieDto then returns empty and nothing is recorded.
        DwarfDebuggingInformationEntry specificationFunctionDie = getSpecifiedDie(subProgramDie);

        long address = getFunctionAddress(subProgramDie);
        long size = getSize(subProgramDie);

        createDieDto(specificationFunctionDie, EDwarfTagType.SUBPROGRAM, address, null, size)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    /**
     * The declaration must carry the SUBPROGRAM tag; address and size come from the inlined call
     * site.
     */
    private void parseFunctionSpecification(DwarfDebuggingInformationEntry subProgramDie, long address, long size) {
        Preconditions.checkArgument(EDwarfTagType.SUBPROGRAM.hasTagName(subProgramDie.tagName()));
        DwarfDebuggingInformationEntry specificationFunctionDie = getSpecifiedDie(subProgramDie);
        createDieDto(specificationFunctionDie, EDwarfTagType.INLINED_SUBROUTINE, address, null, size)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    private void parseVariableSpecification(DwarfDebuggingInformationEntry variableDie) {
        Preconditions.checkArgument(EDwarfTagType.VARIABLE.hasTagName(variableDie.tagName()));

        DwarfDebuggingInformationEntry specificationVariableDie = getSpecifiedDie(variableDie);
        if (specificationVariableDie == null) {
            return;
        }

        // Size comes from the defining variable first, then from its declaration, and is 0 if
        // neither has a low_pc.
        long size = 0L;
        if (variableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
            size = getSize(variableDie);
        } else if (specificationVariableDie.getAttribute(LOW_PC_ATTRIBUTE_NAME) != null) {
            size = getSize(specificationVariableDie);
        }

        // The address comes from the defining variable, whose location was already checked in
        // parseVariable.
        long address = getVariableAddress(variableDie);
        createDieDto(specificationVariableDie, EDwarfTagType.VARIABLE, address, null, size)
                .ifPresent(dto -> addressToSymbolsMap.computeIfAbsent(address, key -> new ArrayList<>()).add(dto));
    }

    /**
     * A null entry yields empty, so the callers' ifPresent records nothing.
     */
    private static Optional<DwarfSymbolInformation> createDieDto(DwarfDebuggingInformationEntry die, EDwarfTagType type,
                                                                 long address, String callingConvention) {
        if (die == null) {
            return Optional.empty();
        }
        long size = getSize(die);
        return createDieDto(die, type, address, callingConvention, size);
    }

    /**
     * Name, file and line are all required; a missing decl file or decl line fails in
     * getAttribute. The decoded offset is stored so that ADDRESS-form origins can map a symbol
     * back to its entry.
     */
    private static Optional<DwarfSymbolInformation> createDieDto(DwarfDebuggingInformationEntry die, EDwarfTagType type,
                                                                 long address, String callingConvention, long size) {
        if (die == null) {
            return Optional.empty();
        }
        String name = getName(die);
        String file = getFile(die);
        int line = getLine(die);
        return Optional.of(new DwarfSymbolInformation(Integer.decode(die.offset()), address, name, type,
                file, line, callingConvention, size));
    }

    private static boolean isArtificial(DwarfDebuggingInformationEntry die) {
        String artificial = die.getAttribute(ARTIFICIAL_ATTRIBUTE_NAME);
        return artificial != null;
    }

	/**
	 * True when either decl line or decl file is missing.
	 */
	private static boolean hasNoLocationData(DwarfDebuggingInformationEntry die) {
		return die.getAttribute(DECL_LINE_ATTRIBUTE_NAME) == null
				|| die.getAttribute(DECL_FILE_ATTRIBUTE_NAME) == null;
	}

	/**
	 * Keeps a variable when its location matches the DW_OP_addr pattern, or when it has a decl
	 * file but no decl line; it is skipped only when neither holds.
	 */
	private static boolean variableHasNoLocationInformation(DwarfDebuggingInformationEntry die) {
		String locationString = die.getAttribute(LOCATION_ATTRIBUTE_NAME);
		boolean hasValidLocationPattern = locationString != null && LOCATION_ADDRESS_PATTERN.matcher(locationString).matches();
		boolean hasValidCodeLocation = die.getAttribute(DECL_FILE_ATTRIBUTE_NAME) != null && die.getAttribute(DECL_LINE_ATTRIBUTE_NAME) == null;
		return !hasValidLocationPattern && !hasValidCodeLocation;
	}

    /**
     * The offset of an origin die can be obtained by parsing the {@code DW_AT_specification} expression.
     */
    private static Optional<Integer> getOffset(DwarfDebuggingInformationEntry die) {
        // ADDRESS-form specifications yield empty, which makes getSpecifiedDie return null.
        DwarfAttribute dwarfAttribute = getAttribute(die, SPECIFICATION_ATTRIBUTE_NAME, EnumSet.of(EDwarfValueType.REFERENCE,
		        EDwarfValueType.ADDRESS));
        if (EDwarfValueType.ADDRESS.equals(dwarfAttribute.type)) {
            return Optional.empty();
        }

        // REFERENCE values arrive normalized as (0x... "name"); unformatted text must already have
        // that shape.
        Matcher token = INDIRECT_OFFSET_PATTERN.matcher(dwarfAttribute.value);
        Preconditions.checkState(token.matches());
        return Optional.of(Integer.decode(token.group(OFFSET_GROUP)));
    }

    /**
     * Splits text such as [DW_FORM_udata] (1) into a value type and a normalized value. Text
     * without a form tag becomes EMPTY with the raw text. A missing attribute, an unknown form or
     * an unexpected type throws.
     */
    private static DwarfAttribute getAttribute(DwarfDebuggingInformationEntry die, String attributeName,
                                               EnumSet<EDwarfValueType> expectedTypes) {
        String attribute = die.getAttribute(attributeName);
        Preconditions.checkNotNull(attribute, "%s not found in %s", attributeName, die);

        DwarfAttribute dwarfAttribute;

        Matcher token = DWARF_ATTRIBUTE_WITH_TYPE_PATTERN.matcher(attribute);
        if (token.matches()) {
            String typeString = token.group(TYPE_GROUP);
            EDwarfValueType type = EDwarfValueType.getDwarfValueType(typeString).orElse(null);
            Preconditions.checkNotNull(type);

            String valueString = token.group(VALUE_GROUP);
            String value = getAttributeValue(typeString, valueString).orElse(null);
            Preconditions.checkNotNull(value);

            dwarfAttribute = new DwarfAttribute(type, value);
        } else {
            dwarfAttribute = new DwarfAttribute(EDwarfValueType.EMPTY, attribute);
        }
        // EMPTY is accepted for every call. This changes the passed set, but each caller passes a
        // fresh EnumSet.of.
        expectedTypes.add(EDwarfValueType.EMPTY);
        Preconditions.checkState(expectedTypes.contains(dwarfAttribute.type), "%s has not the expected format in " +
                "%s", attributeName, die);
        return dwarfAttribute;
    }

    /**
     * Normalizes a value by form type. An unknown type, or one with no case here, gives empty,
     * which getAttribute turns into a failure.
     */
    private static Optional<String> getAttributeValue(String type, String valueString) {
        EDwarfValueType valueType = EDwarfValueType.getDwarfValueType(type).orElse(null);
        if (valueType == null) {
            return Optional.empty();
        }
        return switch (valueType) {
            case REFERENCE -> {
                // e.g. (0x00000551 => {0x00000551} "PtrQOwnerStack_PtrQCellMap_FiQAstQObjectgS1_4Enum")
                Matcher token = DWARF_FORM_REF_PATTERN.matcher(valueString);
                Preconditions.checkState(token.matches());
                String address = token.group(ADDRESS_GROUP);
                String name = token.group(NAME_GROUP);
                yield Optional.of("(" + address + " \"" + name + "\")");
            }
            // Placing default first has no effect, because the explicit cases below still match
            // their own constants.
            default -> Optional.empty();
            // Passed through unchanged, parentheses included.
            case ADDRESS, DATA -> Optional.of(valueString);
            case STRING -> {
                Matcher token = STRING_IN_PARENTHESES_PATTERN.matcher(valueString);
                Preconditions.checkState(token.matches());
                String stringValue = token.group(STRING_GROUP);
                yield Optional.of("(\"" + stringValue + "\")");
            }
            case EXPRLOC -> {
                // e.g. (DW_OP_addr 0x40c0)
                Matcher token = DWARF_EXPR_LOC_PATTERN.matcher(valueString);
                Preconditions.checkState(token.matches());
                String address = token.group(ADDRESS_GROUP);
                yield Optional.of("(DW_OP_addr " + address + ")");
            }
        };
    }

    /**
     * type is the form's value type or EMPTY; value is the normalized text, or the raw text for
     * EMPTY.
     */
    private record DwarfAttribute(EDwarfValueType type, String value) {
    }
}
