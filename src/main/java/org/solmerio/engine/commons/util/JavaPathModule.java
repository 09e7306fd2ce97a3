package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** A Jackson module for {@link Path}. */
public class JavaPathModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JavaPathModule() {
		super("JavaPathModule");
		addSerializer(Path.class, new PathSerializer());
		addDeserializer(Path.class, new PathDeserializer());
		// This lets Path be a map key. JSON field names are parsed with the same Path.of
		// conversion as values.
		addKeyDeserializer(Path.class, new KeyDeserializer() {
			@Override
			public Object deserializeKey(String key, DeserializationContext ctxt) {
				return PathDeserializer.deserialize(key);
			}
		});
	}

	/** Serializer for {@link Path} which uses {@link Path#toString()}. */
	private static class PathSerializer extends StdSerializer<Path> {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public PathSerializer() {
			super(Path.class);
		}

		@Override
		public void serialize(Path value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			if (value == null) {
				gen.writeNull();
			} else {
				// toString uses the separator of the default file system. A path written on
				// Windows carries backslashes, and Path.of on another system does not treat them
				// as separators.
				gen.writeString(value.toString());
			}
		}
	}

	/**
	 * Deserializes JSON string value to {@link Path} using {@link Path#of(String, String...)}. If the JSON value is
	 * {@code null} then the resulting value is {@code null}.
	 */
	private static class PathDeserializer extends StdDeserializer<Path> {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public PathDeserializer() {
			super(Path.class);
		}

		@Override
		public Path deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
			// A JSON null is read as a null String and so becomes a null Path.
			return deserialize(parser.readValueAs(String.class));
		}

		/** Deserializes the given string as a {@link Path}. */
		public static @Nullable Path deserialize(@Nullable String value) {
			if (value == null) {
				return null;
			}

			// Relative strings stay relative. A string that is not valid on the default file
			// system makes Path.of throw InvalidPathException.
			return Path.of(value);
		}
	}
}
