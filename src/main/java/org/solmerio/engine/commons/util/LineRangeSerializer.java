package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Serializes {@link CompactLines} as a JSON array in which each run of consecutive lines is the string
 * {@code "first-last"} and each lone line a number, e.g. {@code [1, "3-5", 8]} for the lines 1, 3, 4, 5 and 8.
 */
public class LineRangeSerializer extends StdSerializer<CompactLines> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineRangeSerializer() {
		super(CompactLines.class);
	}

	@Override
	public void serialize(CompactLines value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartArray();
		// -1 means that no run is open.
		int first = -1;
		int last = -1;
		for (int line : value) {
			// A run ends as soon as a line does not follow the previous one, so unsorted or
			// repeated lines start new runs.
			if (first != -1 && line != last + 1) {
				writeRange(gen, first, last);
				first = -1;
			}
			if (first == -1) {
				first = line;
			}
			last = line;
		}
		// Writes the last open run. Empty input writes [].
		if (first != -1) {
			writeRange(gen, first, last);
		}
		gen.writeEndArray();
	}

	/** Writes the given range of lines: a number if it is a single line, else the string "first-last". */
	private static void writeRange(JsonGenerator gen, int first, int last) throws IOException {
		if (first == last) {
			gen.writeNumber(first);
		} else {
			gen.writeString(first + "-" + last);
		}
	}
}
