package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Adds serializers for {@link CompactLines} that use a simple int array representation.
 */
public class CompactLinesSerializationModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/* package */ CompactLinesSerializationModule() {
		addSerializer(CompactLines.class, new CompactLinesSerializer());
		addDeserializer(CompactLines.class, new CompactLinesDeserializer());
	}

	/**
	 * The serializer for {@link CompactLines}. The lines are serialized as a JSON array of integers.
	 */
	private static class CompactLinesSerializer extends JsonSerializer<CompactLines> {

		@Override
		public void serialize(CompactLines value, JsonGenerator gen, SerializerProvider serializers)
				throws IOException {
			gen.writeStartArray();
			for (Integer line : value) {
				gen.writeNumber(line);
			}
			gen.writeEndArray();
		}
	}

	/**
	 * Deserializer for JSON that is symmetric to the {@link CompactLinesSerializer}. The JSON is read value by value
	 * and added to a new {@link CompactLines} instance.
	 */
	private static class CompactLinesDeserializer extends JsonDeserializer<CompactLines> {

		@Override
		public CompactLines deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			// Jackson calls this with the current token already on '['. A single number or an
			// object is rejected here rather than read.
			if (!parser.isExpectedStartArrayToken()) {
				throw new JsonParseException(parser, "Expected start of array");
			}

			CompactLines lines = new CompactLines();

			// An empty array [] yields an empty CompactLines. getIntValue needs a numeric token on
			// every element.
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				lines.add(parser.getIntValue());
			}

			return lines;
		}
	}
}
