package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Adds serializers for {@link CollectionMap}s that use the underlying map representation. Additionally adds support for
 * deserializing {@link ListMap}s and {@link SetMap}s.
 * <p>
 * For deserialization, the key and value types are resolved by a {@link ContextualDeserializer} for the
 * {@link ListMap} and {@link SetMap}.
 */
public class CollectionMapSerializationModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/* package */ CollectionMapSerializationModule() {
		// Registered on the base type. The written form is a plain JSON object from key to
		// collection, which the ListMap and SetMap deserializers below read back.
		addSerializer(CollectionMap.class, new CollectionMapSerializer());

		// The registered instances carry no key or value types. Jackson calls createContextual to
		// get a typed copy for each property before deserialize is used.
		addDeserializer(ListMap.class, ListMapDeserializer.create());
		addDeserializer(SetMap.class, SetMapDeserializer.create());
	}

	/** Serializer for {@link CollectionMap}. */
	private static class CollectionMapSerializer<K, V, C extends Collection<V>>
			extends JsonSerializer<CollectionMap<K, V, C>> {

		@Override
		public void serialize(CollectionMap<K, V, C> value, JsonGenerator generator, SerializerProvider serializers)
				throws IOException {
			// The entries are copied into a plain HashMap so Jackson's default map serializer
			// writes them, with keys as field names and each collection as an array. Entry order
			// in the output follows HashMap, not the source map.
			HashMap<K, C> map = new HashMap<>();
			for (Map.Entry<K, C> entry : value.entrySet()) {
				map.put(entry.getKey(), entry.getValue());
			}
			serializers.defaultSerializeValue(map, generator);
		}
	}

	/** Base class for deserializing {@link CollectionMap}s. */
	private static abstract class CollectionMapDeserializerBase<K, V, C extends Collection<V>>
			extends JsonDeserializer<CollectionMap<K, V, C>> {

		/** Type of keys. */
		protected JavaType keyType;

		/** Type of values. */
		protected JavaType valueType;

		@Override
		public abstract CollectionMap<K, V, C> deserialize(JsonParser parser, DeserializationContext ctxt)
				throws IOException;

		/** Constructor. */
		private CollectionMapDeserializerBase(JavaType keyType, JavaType valueType) {
			this.keyType = keyType;
			this.valueType = valueType;
		}

		/**
		 * Gets the type of the value being deserialized: the contextual type if known (the given property may hold the
		 * map in a container), else the type of the given property.
		 */
		protected static JavaType getPropertyType(DeserializationContext ctxt, BeanProperty property) {
			// A known contextual type wins even when a property exists. The property may be a
			// container such as List<ListMap<K, V>>, and its own type would then be the list
			// rather than the map.
			if (property == null || ctxt.getContextualType() != null) {
				return ctxt.getContextualType();
			}
			return property.getType();
		}
	}

	/**
	 * Deserializer for {@link ListMap}. This assumes that the underlying representation is a map, i.e. a
	 * {@code ListMap<String, Integer>} is read from {@code {"a": [1, 2, 3]}}.
	 */
	private static class ListMapDeserializer<K, V> extends CollectionMapDeserializerBase<K, V, List<V>>
			implements ContextualDeserializer {

		/** Constructor. */
		private ListMapDeserializer(JavaType keyType, JavaType valueType) {
			super(keyType, valueType);
		}

		/** Creates a new instance without resolved key and value types. */
		public static ListMapDeserializer create() {
			return new ListMapDeserializer<>(null, null);
		}

		@Override
		public ListMap<K, V> deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
			TypeFactory typeFactory = ctx.getTypeFactory();

			// The result is Map<K, List<V>>, so keys and elements use their own registered
			// deserializers. For example, ListMap<String, Integer> is read as Map<String,
			// List<Integer>>.
			JavaType listType = typeFactory.constructCollectionLikeType(List.class, valueType);
			JavaType mapType = typeFactory.constructMapLikeType(Map.class, keyType, listType);

			// For an abstract Map type Jackson creates a LinkedHashMap, which is a HashMap
			// subclass, so this assignment holds.
			HashMap<K, List<V>> root = ctx.readValue(parser, mapType);
			return new ListMap<>(root);
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
			JavaType listMapType = getPropertyType(ctxt, property);
			// Type parameters 0 and 1 are the key and value types, e.g. String and Integer for
			// ListMap<String, Integer>.
			return new ListMapDeserializer<>(listMapType.containedType(0), listMapType.containedType(1));
		}
	}

	/**
	 * Deserializer for {@link SetMap}. This is identical to {@link ListMapDeserializer} but is needed to define the
	 * correct types.
	 */
	private static class SetMapDeserializer<K, V> extends CollectionMapDeserializerBase<K, V, Set<V>>
			implements ContextualDeserializer {

		/** Constructor. */
		private SetMapDeserializer(JavaType keyType, JavaType valueType) {
			super(keyType, valueType);
		}

		/** Creates a new instance without resolved key and value types. */
		public static SetMapDeserializer create() {
			return new SetMapDeserializer<>(null, null);
		}

		@Override
		public SetMap<K, V> deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
			TypeFactory typeFactory = ctx.getTypeFactory();

			// This is the same as the list case, but it reads Map<K, Set<V>>, so duplicate
			// elements within one key collapse.
			JavaType setType = typeFactory.constructCollectionLikeType(Set.class, valueType);
			JavaType mapType = typeFactory.constructMapLikeType(Map.class, keyType, setType);

			HashMap<K, Set<V>> root = ctx.readValue(parser, mapType);
			return new SetMap<>(root);
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
			JavaType setMapType = getPropertyType(ctxt, property);
			return new SetMapDeserializer<>(setMapType.containedType(0), setMapType.containedType(1));
		}
	}
}
