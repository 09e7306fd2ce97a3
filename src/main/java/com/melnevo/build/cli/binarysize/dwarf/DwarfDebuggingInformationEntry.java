package com.melnevo.build.cli.binarysize.dwarf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Holds all attributes of a DIE in dwarfdump. */
public record DwarfDebuggingInformationEntry(
        @JsonProperty("offset") String offset,
        @JsonProperty("tag") String tagName,
        @JsonProperty("attributes") ImmutableMap<String, String> attributes,
        @JsonProperty("children") ImmutableList<DwarfDebuggingInformationEntry> children
) {
    /**
     * All four components are required; a null in any of them throws NullPointerException here.
     */
    public DwarfDebuggingInformationEntry {
        Objects.requireNonNull(offset);
        Objects.requireNonNull(tagName);
        Objects.requireNonNull(attributes);
        Objects.requireNonNull(children);
    }

    /**
     * Returns the value of the attribute with the given name of this DIE
     */
    public String getAttribute(String attributeName) {
        // Returns null when this entry has no attribute of that name.
        return attributes.get(attributeName);
    }

    /** Builder for {@link DwarfDebuggingInformationEntry}. */
    public static class Builder {

        private final String offset;

        private final String tagName;

        /**
         * Values are StringBuilders so that continuation lines can be appended. They become
         * interned Strings only in build().
         */
        private final Map<String, StringBuilder> attributes = new HashMap<>();

        private final ImmutableList.Builder<DwarfDebuggingInformationEntry> children = ImmutableList.builder();

        /** Creates a new builder. */
        public Builder(String offset, String tagName) {
            this.offset = Objects.requireNonNull(offset);
            // Calling intern() on the tag name also makes a null tag name throw.
            this.tagName = tagName.intern();
        }

        /**
         * Adds an attribute.
         *
         * @param attributeName  the name of the attribute
         * @param attributeValue the value of the attribute. Not interned yet
         * @return this
         */
        public Builder addAttribute(String attributeName, String attributeValue) {
            // Replaces any earlier value stored under the same name, including text appended by
            // continueAttribute.
            attributes.put(attributeName, new StringBuilder(attributeValue));
            return this;
        }

        /**
         * Appends the value to the attribute with the given name. This is used when an attribute value is spread over
         * multiple lines.
         *
         * @param attributeName  the name of the attribute
         * @param continuedValue the value of the attribute that should be added.
         * @return this
         */
        public Builder continueAttribute(String attributeName, String continuedValue) {
            // Precondition: addAttribute must have been called for this name first, or
            // currentValue is null and this throws. The pieces are joined with '\n', e.g. "(0x2a7"
            // then "0x2b0)" gives "(0x2a7\n0x2b0)".
            attributes.compute(attributeName, (key, currentValue) -> currentValue.append('\n').append(continuedValue));
            return this;
        }

        /**
         * Adds a child DIE.
         *
         * @return this
         */
        public Builder addChild(DwarfDebuggingInformationEntry child) {
            children.add(child);
            return this;
        }

        /**
         * Adds a child DIE.
         *
         * @return this
         */
        public Builder addChild(Builder childBuilder) {
            // The child is built now, so changes made to childBuilder afterwards do not reach this
            // entry.
            addChild(childBuilder.build());
            return this;
        }

        /**
         * Builds the {@link DwarfDebuggingInformationEntry}
         */
        public DwarfDebuggingInformationEntry build() {
            // Each value is interned, so equal values across many entries share one String
            // instance.
            ImmutableMap<String, String> attributes = toStringMap(this.attributes);
            ImmutableList<DwarfDebuggingInformationEntry> children = this.children.build();

            return new DwarfDebuggingInformationEntry(offset, tagName.intern(), attributes, children);
        }

        private ImmutableMap<String, String> toStringMap(Map<String, StringBuilder> map) {
            // Keys are already unique because they come from a HashMap. The resulting order
            // follows HashMap iteration, not the order the attributes were added in.
            return map.entrySet().stream()
                    .collect(ImmutableMap.toImmutableMap(
                            Map.Entry::getKey,
                            entry -> entry.getValue().toString().intern()));
        }
    }

}
