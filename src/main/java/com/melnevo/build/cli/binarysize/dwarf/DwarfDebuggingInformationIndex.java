package com.melnevo.build.cli.binarysize.dwarf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Index of the debugging information entries parsed from Dwarf
 */
public class DwarfDebuggingInformationIndex {
    /**
     * Keyed by numeric offset, while the entry stores its offset as the original text, so callers
     * convert it.
     */
    private final Map<Integer, DwarfDebuggingInformationEntry> offsetToDieIndex = new HashMap<>();

    /**
     * Returns the {@link DwarfDebuggingInformationEntry} at the given offset
     */
    public Optional<DwarfDebuggingInformationEntry> get(int offset){
        return Optional.ofNullable(offsetToDieIndex.get(offset));
    }

    /**
     * Merges the entries of the other index into this one. Entries of the other index overwrite entries with the
     * same offset in this one.
     */
    public void merge(DwarfDebuggingInformationIndex other){
        // The entry objects are shared between both indexes. The other index itself is left
        // unchanged.
        offsetToDieIndex.putAll(other.offsetToDieIndex);
    }

    /**
     * Associates the debugging information entry with the given offset in the index
     */
    public void put(int offset, DwarfDebuggingInformationEntry entry){
        offsetToDieIndex.put(offset, entry);
    }
}
