package org.solmerio.engine.commons.util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks deserialized objects for fields that are null although their type is not annotated {@link Nullable}, as
 * happens when the JSON misses a value that is required.
 */
public final class NullableFieldValidator {

	/** The maximal length of the JSON quoted in the message of an exception. */
	private static final int MAX_JSON_LENGTH_IN_MESSAGE = 200;

	/**
	 * Ensures that all serialized fields (see {@link JsonUtils#isNotSerialized(Field)}) of the given object, including
	 * inherited ones, are non-null unless their type is annotated {@link Nullable}.
	 *
	 * @param object
	 *            the object deserialized from the given JSON
	 * @param json
	 *            the JSON the object was deserialized from, quoted in the message of the exception
	 * @return the given object
	 * @throws JsonSerializationException
	 *             naming the first field that is null although its type is not {@link Nullable}
	 */
	public static <T> T ensureAllFieldsNonNull(T object, String json) throws JsonSerializationException {
		// Jackson returns null, for example, when the JSON is the literal null.
		if (object == null) {
			throw new JsonSerializationException("JSON was deserialized to null: " + abbreviate(json), null);
		}
		// Walks up the superclasses to Object, so inherited private fields are checked as well.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				// getAnnotatedType sees the type-use @Nullable on the field's type. Primitive
				// fields come back boxed, so they never fail.
				if (JsonUtils.isNotSerialized(field) || field.getAnnotatedType().isAnnotationPresent(Nullable.class)) {
					continue;
				}
				// Stops at the first null field; any later ones are not reported.
				if (readField(field, object) == null) {
					throw new JsonSerializationException("Field " + field.getName() + " of " + type.getName()
							+ " is null although it is not @Nullable. JSON: " + abbreviate(json), null);
				}
			}
		}
		return object;
	}

	/** Reads the value of the given field of the given object. */
	private static Object readField(Field field, Object object) throws JsonSerializationException {
		try {
			// An InaccessibleObjectException from module encapsulation is unchecked and is not
			// caught below.
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new JsonSerializationException("Cannot read field " + field.getName() + " of "
					+ field.getDeclaringClass().getName(), e);
		}
	}

	/** Abbreviates the given JSON for messages. */
	private static String abbreviate(String json) {
		// Keeps quoted JSON to at most 200 characters, ending in "..." when it is cut.
		return StringUtils.abbreviate(json, MAX_JSON_LENGTH_IN_MESSAGE);
	}

	/** Private constructor, utility class. */
	private NullableFieldValidator() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
