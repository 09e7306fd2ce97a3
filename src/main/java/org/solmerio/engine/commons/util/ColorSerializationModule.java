package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.Color;
import java.io.IOException;

/**
 * Adds serializers for {@link Color} that use a string of the form {@code #RRGGBBAA} (red, green, blue and alpha as
 * two hex digits each).
 */
public class ColorSerializationModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/* package */ ColorSerializationModule() {
		// Serializer and deserializer must stay symmetric, since colors are read back in the form
		// written here.
		addSerializer(Color.class, new ColorSerializer());
		addDeserializer(Color.class, new ColorDeserializer());
	}

	/** The serializer for {@link Color}, writing {@code #RRGGBBAA}. */
	private static class ColorSerializer extends JsonSerializer<Color> {

		@Override
		public void serialize(Color value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			// %02X pads each component to two uppercase hex digits: Color(255, 128, 0) with alpha
			// 255 gives "#FF8000FF".
			gen.writeString(String.format("#%02X%02X%02X%02X", value.getRed(), value.getGreen(), value.getBlue(),
					value.getAlpha()));
		}
	}

	/** Deserializer for JSON that is symmetric to the {@link ColorSerializer}. */
	private static class ColorDeserializer extends JsonDeserializer<Color> {

		@Override
		public Color deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			// substring(1) drops the first character without checking it. parseUnsignedInt is
			// needed because 0xFF8000FF exceeds Integer.MAX_VALUE and would make parseInt throw.
			int rgba = Integer.parseUnsignedInt(parser.getValueAsString().substring(1), 16);
			// >>> 24 shifts in zeros, so the top byte needs no mask. From 0xFF8000FF: red 255,
			// green 128, blue 0, alpha 255.
			return new Color(rgba >>> 24, (rgba >>> 16) & 0xFF, (rgba >>> 8) & 0xFF, rgba & 0xFF);
		}
	}
}
