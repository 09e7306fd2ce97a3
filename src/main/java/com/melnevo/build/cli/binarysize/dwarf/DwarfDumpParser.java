package com.melnevo.build.cli.binarysize.dwarf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.melnevo.build.cli.binarysize.BinaryInfoParserBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Parser for DWARF debugging information in the format produced by dwarfdump.
 * The DIE hierarchy is deduced from the indentation of the output.
 */
public class DwarfDumpParser extends BinaryInfoParserBase {

    /**
     * An empty line. These occur sometimes in the output and are irrelevant for the parser
     */
    private static final Pattern EMPTY_LINE = Pattern.compile("");

    /**
     * A line introducing a new section, e.g. ".debug_info contents:"
     */
    private static final Pattern SECTION_INTRO_LINE = Pattern.compile("(?P<name>\\.\\w+) contents:");

    /**
     * A line describing a new DWARF tag. Example:<br>
     * {@literal 0x0000002a: DW_TAG_subprogram}
     */
    private static final Pattern DWARF_TAG_LINE = Pattern.compile("(?P<offset>0x[0-9a-f]+):\\s*(?P<indentation>(?P<name>DW_TAG_\\w+)).*");

    /**
     * A line matching the pattern for a DWARF entry without knowing the type. Example:<br>
     * {@literal 0x0000002a: ...}
     */
    private static final Pattern ANY_DWARF_ENTRY_LINE = Pattern.compile("(0x[0-9a-f]+):.*");

    /**
     * A line describing a new DWARF attribute. Example:<br>
     * {@literal DW_AT_location [DW_FORM_sec_offset]   (0x000002a7 range list )}
     */
    private static final Pattern DWARF_ATTRIBUTE_LINE = Pattern.compile("\\s*(?P<indentation>(?P<name>DW_AT_\\w+))\\s+(?P<value>\\S.*)");

    /**
     * A line describing part of a DWARF attribute. Example:<br>
     * {@literal 0x000002a7} as continuation of DW_AT_location in line {@code DW_AT_location [DW_FORM_sec_offset]   (0x000002a7 range list }
     */
    private static final Pattern DWARF_ATTRIBUTE_CONTINUATION_LINE = Pattern.compile("\\s*(?P<indentation>(?P<value>.*))");

    /**
     * A line ending the current DWARF Tag. Example:<br>
     * {@literal 0x0000002a:      NULL}
     */
    private static final Pattern NULL_LINE = Pattern.compile("(0x[0-9a-f]+):\\s*(?P<indentation>NULL)");

    /**
     * These must match the (?P<...>) group names used in the patterns above.
     */
    private static final String NAME_GROUP = "name";
    private static final String OFFSET_GROUP = "offset";
    private static final String VALUE_GROUP = "value";
    private static final String INDENTATION_GROUP = "indentation";

    private static final String DEBUG_INFO_SECTION_NAME = ".debug_info";

    /** The list of current indentation levels, used to detect hierarchy levels. */
    private final Deque<Integer> indentationLevels = new ArrayDeque<>();

    /**
     * Collects the top-level entries from every .debug_info section in the input, in input order.
     */
    private final ImmutableList.Builder<DwarfDebuggingInformationEntry> topLevelDies = ImmutableList.builder();

    public DwarfDumpParser(Reader reader) throws IOException {
        super(reader);
    }

    @VisibleForTesting
    public static List<DwarfDebuggingInformationEntry> parseDwarfDumpContent(String dwarfDumpContent) throws IOException {
        try (DwarfDumpParser dwarfDumpParser = new DwarfDumpParser(new StringReader(dwarfDumpContent))) {
            return dwarfDumpParser.parse();
        }
    }

    /**
     * Lines outside a section, and every section other than .debug_info, are skipped.
     */
    public List<DwarfDebuggingInformationEntry> parse() throws IOException {
        while (!isEof()) {
            Optional<Matcher> token = accept(SECTION_INTRO_LINE);
            if (token.isPresent()) {
                Matcher sectionIntroLine = token.get();
                String sectionName = sectionIntroLine.group(NAME_GROUP);
                parseSection(sectionName);
            } else {
                advance();
            }
        }

        // Each parseDwarfTag call pops what it pushed, so a non-empty stack here means nesting was
        // left unbalanced.
        if (!indentationLevels.isEmpty()) {
            throw new IOException("Indentation mismatch");
        }

        return topLevelDies.build();
    }

    private void parseSection(String sectionName) throws IOException {
        if (DEBUG_INFO_SECTION_NAME.equals(sectionName)) {
            parseDebugInfoSection();
        } else {
            parseUnsupportedSection();
        }
    }

    /**
     * Returns at the first line that is neither empty nor offset-prefixed, so parse() can check it
     * for a new section.
     */
    private void parseDebugInfoSection() throws IOException {
        while (true) {
            if (accept(EMPTY_LINE).isPresent()) {
                continue;
            }

            Optional<Matcher> token;
            // Must be tried before ANY_DWARF_ENTRY_LINE, which also matches tag lines. Top-level
            // NULL lines fall through to that pattern and are dropped.
            if ((token = accept(DWARF_TAG_LINE)).isPresent()) {
                DwarfDebuggingInformationEntry dieUnderConstruction = parseDwarfTag(token.get());
                if (dieUnderConstruction != null) {
                    topLevelDies.add(dieUnderConstruction);
                }
            } else if (accept(ANY_DWARF_ENTRY_LINE).isPresent()) {
                // Ignore lines that are not handled by our grammar
            } else {
                return;
            }
        }
    }

    private DwarfDebuggingInformationEntry parseDwarfTag(Matcher dwarfTagLine) throws IOException {
        // The group lookups below only work on a DWARF_TAG_LINE match.
        Preconditions.checkArgument(dwarfTagLine.pattern().equals(DWARF_TAG_LINE));
        String tagName = dwarfTagLine.group(NAME_GROUP);
        String id = dwarfTagLine.group(OFFSET_GROUP);
        DwarfDebuggingInformationEntry.Builder dieUnderConstruction = new DwarfDebuggingInformationEntry.Builder(id, tagName);
        // The column of the tag name defines this entry's depth. For example, in "0x0000002a:
        // DW_TAG_subprogram" it is 14: 11 characters of offset and colon, plus 3 spaces.
        int currentIndentation = dwarfTagLine.start(NAME_GROUP);
        indentationLevels.push(currentIndentation);

        Optional<Matcher> token;
        for (; ; ) {
            if (accept(EMPTY_LINE).isPresent()) {
                continue;
            }

            if ((token = accept(DWARF_ATTRIBUTE_LINE)).isPresent()) {
                // An attribute at or left of the tag's column is rejected with an IOException
                // rather than ending the entry.
                assertIndentation(token.get(), indentationLargerThan(currentIndentation));

                parseAttribute(dieUnderConstruction, token.get());
            } else if ((token = accept(DWARF_TAG_LINE, indentationLargerThan(currentIndentation))).isPresent()) {
                DwarfDebuggingInformationEntry childDie = parseDwarfTag(token.get());
                if (childDie != null) {
                    dieUnderConstruction.addChild(childDie);
                }
            } else {
                break;
            }
        }
        // The NULL line is optional. When present, it is consumed here and must sit at exactly
        // this tag's column.
        if ((token = accept(NULL_LINE)).isPresent()) {
            assertIndentation(token.get(), indentationEqualTo(currentIndentation));
        }
        indentationLevels.pop();

        return dieUnderConstruction.build();
    }

    private void parseAttribute(DwarfDebuggingInformationEntry.Builder dieUnderConstruction, Matcher dwarfAttributeLine) throws IOException {
        Preconditions.checkArgument(dwarfAttributeLine.pattern().equals(DWARF_ATTRIBUTE_LINE));
        final String attributeName = dwarfAttributeLine.group(NAME_GROUP);
        final String attributeValue = dwarfAttributeLine.group(VALUE_GROUP);

        dieUnderConstruction.addAttribute(attributeName, attributeValue);

        // nextLine is null at end of input. Continuation ends at the next offset-prefixed line or
        // attribute line.
        while (nextLine != null && !peek(ANY_DWARF_ENTRY_LINE) && !peek(DWARF_ATTRIBUTE_LINE)) {
            Optional<Matcher> token;
            if ((token = accept(DWARF_ATTRIBUTE_CONTINUATION_LINE)).isPresent()) {
                Matcher continuation = token.get();
                // Leading whitespace is stripped by the pattern, e.g. "    0x2b0)" yields
                // "0x2b0)".
                String value = continuation.group(VALUE_GROUP);
                // An empty line directly before a new entry or attribute ends the attribute
                // instead of being appended. It has still been consumed.
                if (!value.isEmpty() || !(peek(ANY_DWARF_ENTRY_LINE) || peek(DWARF_ATTRIBUTE_LINE))) {
                    dieUnderConstruction.continueAttribute(attributeName, value);
                } else {
                    break;
                }
            } else {
                throw new IOException("Expected attribute continuation");
            }
        }
    }

    private void parseUnsupportedSection() throws IOException {
        // Stops before the next section intro without consuming it, so parse() can dispatch on it.
        while (!peek(SECTION_INTRO_LINE) && !isEof()) {
            advance();
        }
    }

    private Predicate<Matcher> indentationEqualTo(int otherIndentation) {
        return matcher -> matcher.start(INDENTATION_GROUP) == otherIndentation;
    }

    private Predicate<Matcher> indentationLargerThan(int otherIndentation) {
        return matcher -> matcher.start(INDENTATION_GROUP) > otherIndentation;
    }

    private void assertIndentation(Matcher token, Predicate<Matcher> currentIndentation) throws IOException {
        if (!currentIndentation.test(token)) {
            // the offending line has already been consumed, so report the previous line unless it was the last one
            throw new IOException(String.format("Indentation mismatch in line %d", getCurrentLine() - (isEof() ? 0 : 1)));
        }
    }
}
