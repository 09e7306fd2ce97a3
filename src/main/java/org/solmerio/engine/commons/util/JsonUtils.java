package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperBuilder;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.canonical.CanonicalJsonModule;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.intellij.lang.annotations.Language;

/**
 * Utility class for conversion from, to and between JSON string and Java objects.
 */
public final class JsonUtils {

	/** The config object mapper used to de-/serialize objects to/from JSON */
	private static final ObjectMapper OBJECT_MAPPER = defaultObjectMapperBuilder().build();

	/**
	 * Creates a builder for the {@link JsonMapper} which will be configured with our default settings. Can be further
	 * configured using the returned builder.
	 */
	public static JsonMapper.Builder defaultObjectMapperBuilder() {
		// allow very long string values; this lifts the default length limit, so JSON input must be handled with
		// care during deserialization
		StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
				.maxStringLength(Integer.MAX_VALUE).build();
		// These features only relax reading. Input like {a: 'x', } with // comments is accepted,
		// and output stays strict JSON. Including the source in locations means parse error
		// messages can echo parts of the input.
		JsonFactory jsonFactory = JsonFactory.builder()
				// be relaxed with input JSON
				.enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
				.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
				.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
				.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
				// enable to report source location on errors
				.enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
				// see above
				.streamReadConstraints(streamReadConstraints)
				// build the factory
				.build();
		// The builder is returned unbuilt so callers can add more settings. Each call creates a
		// fresh factory and builder, so mappers built from it share no configuration state.
		JsonMapper.Builder builder = JsonMapper.builder(jsonFactory);
		return configureDefaultSettings(builder);
	}

	/**
	 * Configures the default settings of the builder. This method can be used by anyone that wants to extend
	 * Jackson's {@link ObjectMapper}, but also wants to keep our default modules, etc alive.
	 *
	 * @see JsonMapper
	 */
	public static <M extends ObjectMapper, B extends MapperBuilder<M, B>> B configureDefaultSettings(B builder) {
		// ALL=NONE must come before FIELD=ANY. Set afterwards, it would also turn off field
		// detection and nothing would be serialized. Null fields are omitted on write, and unknown
		// fields are dropped on read, so a renamed field is lost without an error.
		return builder
				// support for UniformPath
				.addModule(new UniformPathModule())
				// support for colors
				.addModule(new ColorSerializationModule())
				// serialize compact lines as plain arrays
				.addModule(new CompactLinesSerializationModule())
				// support for unmodifiable collections
				.addModule(new UnmodifiableCollectionsModule())
				// serialize and deserialize CollectionMaps
				.addModule(new CollectionMapSerializationModule())
				// support for Guava types
				.addModule(new GuavaModule())
				.addModule(new JavaTimeModule())
				.addModule(new JavaPathModule())
				.addModule(new Jdk8Module())
				// ignore getBounds2D for all Rectangle2D instances
				.addMixIn(Rectangle2D.class, Rectangle2DJsonIgnore.class)
				// disable auto-detection of all properties
				.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				// detect fields of any visibility
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
				// do not write null values to JSON
				.serializationInclusion(JsonInclude.Include.NON_NULL)
				// ignore unknown properties instead of causing an error
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				// enable case insensitive enum types
				.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
	}

	/** Mixin for {@link Rectangle2D} to ignore {@link Rectangle2D#getBounds2D()}. */
	public interface Rectangle2DJsonIgnore {

		/** method to be ignored */
		@JsonIgnore
		public abstract String getBounds2D();
	}

	/** Unchecked exception if JSON serialization fails. */
	public static class JsonSerializationRuntimeException extends RuntimeException {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public JsonSerializationRuntimeException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Serializes the input object to be in the JSON format using the default view of {@link #OBJECT_MAPPER}. The
	 * produced string is not formatted nicely, which might be a problem for debugging.
	 *
	 * @param object
	 *            Any JSON serializable object.
	 *
	 * @return The object converted to JSON.
	 */
	public static String serializeToJSON(Object object) {
		try {
			// The writer is view-aware. Fields without @JsonView are still written by Jackson's
			// default view inclusion, and only fields limited to other views are left out.
			// Failures surface unchecked here, unlike serializeToJSONPrettyPrinted.
			return getDefaultWriter(OBJECT_MAPPER).writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationRuntimeException(e);
		}
	}

	/**
	 * Serializes the input object to prettily formatted JSON with {@link #OBJECT_MAPPER}.
	 *
	 * @param object
	 *            Any JSON serializable object.
	 *
	 * @return The object converted to a prettily formatted JSON.
	 * @throws JsonSerializationRuntimeException
	 *             if a problem occurs during serialization.
	 */
	public static String serializeToJSONPrettyPrint(Object object) {
		try {
			return getDefaultWriter(OBJECT_MAPPER).withDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationRuntimeException(e);
		}
	}

	/** Returns the configured {@link ObjectMapper}. */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/** Constructs the {@link JavaType} for the given raw class. */
	private static <T> JavaType getJavaType(Class<T> resultClass) {
		return OBJECT_MAPPER.constructType(resultClass);
	}

	/** Constructs a java type using {@link List} with the given type as content. */
	public static <T> JavaType getJavaListType(Class<T> resultClass) {
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, resultClass);
	}

	/** Constructs a nested java type using {@link List} with a list type with the given type as content. */
	public static <T> JavaType getNestedJavaListType(Class<T> resultClass) {
		// For example, String.class gives List<List<String>>.
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class,
				getJavaListType(resultClass));
	}

	/**
	 * Deserializes the given JSON string to an object of the given class. Fields annotated with @{@link JsonIgnore}
	 * are not set.
	 * <p>
	 * If the given JSON is not valid, a {@link JsonSerializationException} is thrown. This does not check whether
	 * non-nullable fields are present after deserialization, see
	 * {@link #deserializeFromJsonWithNullCheck(String, Class)}.
	 *
	 * @param json
	 *            the JSON representing an object
	 * @param expectedClass
	 *            the expected target class of the deserialization
	 * @return the object of expected class deserialized from the JSON string
	 * @throws JsonSerializationException
	 *             if the deserialization is not successful
	 */
	public static <T> T deserializeFromJson(@Language("JSON") String json, Class<T> expectedClass)
			throws JsonSerializationException {
		return deserializeFromJson(new StringReader(json), expectedClass);
	}

	/** See {@link #deserializeFromJson(String, Class)}. */
	public static <T> T deserializeFromJson(Reader jsonReader, Class<T> expectedClass)
			throws JsonSerializationException {
		return deserializeFromJson(jsonReader, getJavaType(expectedClass));
	}

	/**
	 * See {@link #deserializeFromJson(String, Class)}.
	 * <p>
	 * This will make shallow copies.
	 */
	public static <T> T deserializeFromJson(TreeNode jsonNode, Class<T> expectedClass)
			throws JsonSerializationException {
		return deserializeFromJson(jsonNode, getJavaType(expectedClass));
	}

	/**
	 * Deserializes the given JSON string to an object of the given type. Fields annotated with @{@link JsonIgnore}
	 * are not set.
	 * <p>
	 * If the given JSON is not valid, a {@link JsonSerializationException} is thrown.
	 *
	 * @param json
	 *            the JSON string representing an object
	 * @param expectedType
	 *            the expected type of the serialization
	 * @return the object of expected type deserialized from the JSON string
	 * @throws JsonSerializationException
	 *             if the deserialization is not successful
	 */
	public static <T> T deserializeFromJson(@Language("JSON") String json, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(new StringReader(json), expectedType);
	}

	/** See {@link #deserializeFromJson(String, TypeReference)}. */
	public static <T> T deserializeFromJson(Reader jsonReader, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(jsonReader, constructType(expectedType));
	}

	/**
	 * See {@link #deserializeFromJson(String, TypeReference)}.
	 * <p>
	 * This will make shallow copies.
	 */
	public static <T> T deserializeFromJson(TreeNode jsonNode, TypeReference<T> expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(jsonNode, constructType(expectedType));
	}

	/**
	 * Constructs a {@link JavaType} for the given {@link TypeReference}, after checking that its type variables are
	 * fully resolved.
	 */
	private static <T> JavaType constructType(TypeReference<T> tRef) {
		// Without this check, an unresolved variable such as T in List<T> would be built by
		// Jackson as Object, and elements would come back as maps instead of T.
		TypeReferenceChecker.checkFullyResolved(tRef);
		return OBJECT_MAPPER.getTypeFactory().constructType(tRef);
	}

	/** See {@link #deserializeFromJson(String, TypeReference)}. */
	public static <T> T deserializeFromJson(@Language("JSON") String json, JavaType expectedType)
			throws JsonSerializationException {
		return deserializeFromJson(new StringReader(json), expectedType);
	}

	/** See {@link #deserializeFromJson(String, TypeReference)}. */
	public static <T> T deserializeFromJson(Reader jsonReader, JavaType expectedType)
			throws JsonSerializationException {
		return safeConvert((objectMapper) -> objectMapper.readValue(jsonReader, expectedType));
	}

	/**
	 * See {@link #deserializeFromJson(String, TypeReference)}.
	 * <p>
	 * This will make shallow copies.
	 **/
	public static <T> T deserializeFromJson(TreeNode jsonNode, JavaType expectedType)
			throws JsonSerializationException {
		return safeConvert((objectMapper) -> objectMapper.treeToValue(jsonNode, expectedType));
	}

	/**
	 * Parses the given JSON string and returns the root node of the tree model.
	 *
	 * @param json
	 *            the JSON String
	 *
	 * @return the rootNode of the JSON tree model
	 * @throws JsonSerializationException
	 *             if the json is not valid
	 */
	public static JsonNode deserializeFromJson(@Language("JSON") String json) throws JsonSerializationException {
		return safeConvert((objectMapper) -> objectMapper.readTree(json));
	}

	/**
	 * Deserializes the given JSON string as {@link #deserializeFromJson(String, Class)} and checks that all
	 * non-nullable fields are non-null.
	 *
	 * @param json
	 *            the JSON representing an object
	 * @param expectedClass
	 *            the expected target class of the deserialization
	 * @return the object of expected class deserialized from the JSON string
	 * @throws JsonSerializationException
	 *             if the deserialization is not successful
	 */
	public static <T> T deserializeFromJsonWithNullCheck(@Language("JSON") String json, Class<T> expectedClass)
			throws JsonSerializationException {
		T parsedObject = deserializeFromJson(json, expectedClass);
		return NullableFieldValidator.ensureAllFieldsNonNull(parsedObject, json);
	}

	/**
	 * Retrieves the node in the specified JsonNode that has the given key. The key is looked up in lowercase and, if
	 * not found, capitalized.
	 *
	 * @param jsonNode
	 *            The node from which we want to retrieve a node via a key.
	 * @param key
	 *            The key of the key-value pair.
	 *
	 * @return The Optional containing the JsonNode with the given key, or an empty Optional if the given key is not
	 *         part of the given JsonNode.
	 */
	public static Optional<JsonNode> getWithCapitalizedOrLowercaseKey(JsonNode jsonNode, String key) {
		// The whole key is lowercased first, so "fooBar" is looked up as "foobar" and then
		// "Foobar". A field literally named "fooBar" is never found.
		key = key.toLowerCase();
		if (jsonNode.has(key)) {
			// An explicit JSON null under the key is returned as a NullNode inside the Optional,
			// not as an empty Optional.
			return Optional.of(jsonNode.get(key));
		}

		return Optional.ofNullable(jsonNode.get(StringUtils.capitalize(key)));
	}

	/**
	 * Checks if the given string is a valid JSON string.
	 *
	 * @param json
	 *            A string that should be checked.
	 * @return True, if the given string is a valid JSON, else false.
	 */
	public static boolean isValidJson(@Language("JSON") String json) {
		try {
			// The relaxed read features apply here, so {a: 1} or text with comments counts as
			// valid although it is not strict JSON.
			OBJECT_MAPPER.readTree(json);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Takes a given JSON string and formats it nicely.
	 *
	 * @param json
	 *            A string containing a valid JSON.
	 *
	 * @return A prettily formatted JSON.
	 * @throws JsonSerializationException
	 *             if given JSON string is invalid.
	 */
	public static String prettyPrintJSON(@Language("JSON") String json) throws JsonSerializationException {
		// Relaxed reading combined with strict writing also normalizes the text. Comments are
		// dropped, and {a:'x'} becomes {"a" : "x"}.
		return safeConvert((objectMapper) -> {
			JsonNode jsonInstance = objectMapper.readTree(json);
			return getDefaultWriter(objectMapper).withDefaultPrettyPrinter()
					.writeValueAsString(jsonInstance);
		});
	}

	/**
	 * Serializes the given object into a prettily formatted JSON string using the default {@link ObjectMapper}
	 * configuration of this class.
	 *
	 * @return a json string of the provided object
	 * @throws JsonSerializationException
	 *             if a problem occurs during serialization
	 */
	public static String serializeToJSONPrettyPrinted(Object object) throws JsonSerializationException {
		return safeConvert((objectMapper) -> getDefaultWriter(objectMapper).withDefaultPrettyPrinter()
				.writeValueAsString(object));
	}

	/** {@link ObjectMapper} to produce canonical JSON views. */
	private static final ObjectMapper CANONICAL_OBJECT_MAPPER = defaultObjectMapperBuilder()
			// sort properties in objects alphabetically
			.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
			// do not put creator properties first, so they are sorted like all other properties
			.disable(MapperFeature.SORT_CREATOR_PROPERTIES_FIRST)
			// enable sorting of map entries by keys
			.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
			// fix the remaining canonicalisation behaviour for special data types
			.addModule(new CanonicalJsonModule())
			.build();

	/**
	 * Creates a canonical JSON representation. {@link CanonicalJsonModule} is used to ensure basic JSON properties for
	 * the canonical format.
	 *
	 * @param object
	 *            any object to be serialised in canonical JSON
	 * @return a canonical JSON representation of the given object
	 */
	public static String serializeToJSONCanonical(Object object) throws JsonSerializationException {
		// The canonical mapper is passed explicitly. The one-argument safeConvert would use
		// OBJECT_MAPPER and lose the sorting.
		return safeConvert((objectMapper) -> getDefaultWriter(objectMapper).withDefaultPrettyPrinter()
				.writeValueAsString(object), CANONICAL_OBJECT_MAPPER);
	}

	/**
	 * Executes the given JSON conversion function and translates checked exceptions to our
	 * {@link JsonSerializationException}.
	 **/
	private static <T> T safeConvert(FunctionWithException<ObjectMapper, T, IOException> convertAction)
			throws JsonSerializationException {
		return safeConvert(convertAction, OBJECT_MAPPER);
	}

	/**
	 * Executes the given JSON conversion function and translates checked exceptions to our
	 * {@link JsonSerializationException}.
	 **/
	private static <T> T safeConvert(FunctionWithException<ObjectMapper, T, IOException> convertAction,
			ObjectMapper objectMapper)
			throws JsonSerializationException {
		try {
			// JsonProcessingException is an IOException subclass and must be caught first. The
			// Throwable branch wraps everything else, including unchecked exceptions and Errors
			// thrown by the action.
			return convertAction.apply(objectMapper);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Input was invalid JSON.", e);
		} catch (Throwable t) {
			throw new JsonSerializationException("Trouble during JSON processing: " + t.getMessage(), t);
		}
	}

	/**
	 * Checks whether the given field is not serialized in JSON.
	 */
	public static boolean isNotSerialized(Field field) {
		int fieldModifiers = field.getModifiers();
		// Jackson's field detection does not pick up static or transient fields as properties,
		// even with FIELD visibility ANY.
		if (Modifier.isStatic(fieldModifiers) || Modifier.isTransient(fieldModifiers)) {
			return true;
		}
		if (field.isAnnotationPresent(JsonIgnore.class)) {
			return true;
		}
		return field.getName().contains("$");
	}

	/** Returns the default writer for the given object mapper that is view aware. */
	private static ObjectWriter getDefaultWriter(ObjectMapper objectMapper) {
		return objectMapper.writerWithView(SerializationViews.DefaultView.class);
	}

	/**
	 * Utility method that ignores all custom *JSON Serializers* that are annotated with one of the specified annotation
	 * classes.
	 */
	@SafeVarargs
	public static String serializeIgnoringCustomSerializationByAnnotations(Object obj,
			Class<? extends Annotation>... annotationClasses)
			throws JsonProcessingException {
		// A fresh mapper is built on every call so the replaced introspector never reaches
		// OBJECT_MAPPER. The replacement also discards introspectors that modules inserted during
		// build.
		ObjectMapper objectMapper = defaultObjectMapperBuilder().build();
		objectMapper.setAnnotationIntrospector(new IgnoreSpecificSerializerIntrospector(annotationClasses));
		return getDefaultWriter(objectMapper).writeValueAsString(obj);
	}

	/**
	 * A {@link com.fasterxml.jackson.databind.introspect.AnnotationIntrospector} that *mutes/ignores* all (and only
	 * those!) *serializers* which are annotated with any of the specified annotations.
	 *
	 */
	private static class IgnoreSpecificSerializerIntrospector extends JacksonAnnotationIntrospector {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/**
		 * Specifies the annotations on the *JSON Serializer* that should be ignored when serializing.
		 */
		private final Class<? extends Annotation>[] ignoreAnnotations;

		/**
		 * @param ignoreAnnotations
		 *            The JSON Serializer annotations to be ignored.
		 */
		@SafeVarargs
		private IgnoreSpecificSerializerIntrospector(Class<? extends Annotation>... ignoreAnnotations) {
			this.ignoreAnnotations = ignoreAnnotations;
		}

		/** {@inheritDoc} */
		@Override
		public Object findSerializer(Annotated a) {
			if (a.hasOneOf(ignoreAnnotations)) {
				// With no serializer found in annotations, Jackson falls back to the standard
				// serializer for the type. Only this lookup is affected, and deserializers are
				// not.
				return null;
				// if no JSON Serializers are annotated with any of the ignored annotation types:
			} else {
				return super.findSerializer(a);
			}
		}
	}

	/** Private constructor, utility class. */
	private JsonUtils() {
		// This throws even when the constructor is reached through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
