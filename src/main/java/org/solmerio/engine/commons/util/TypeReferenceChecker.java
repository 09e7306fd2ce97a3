package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks {@link TypeReference}s before they are used for deserialization. A type reference created in generic code,
 * e.g. {@code new TypeReference<List<T>>() {}}, still holds the type variable {@code T}, which Jackson silently
 * resolves to its bound instead of the type meant by the caller.
 */
public final class TypeReferenceChecker {

	/**
	 * Ensures that the type of the given reference holds no type variable, neither directly nor in type arguments,
	 * array component types or wildcard bounds.
	 *
	 * @throws IllegalArgumentException
	 *             if the type holds a type variable
	 */
	public static void checkFullyResolved(TypeReference<?> typeReference) {
		// The whole reference type is passed on, so the message names it and not just the part
		// where the variable sits.
		checkFullyResolved(typeReference.getType(), typeReference);
	}

	/** Checks the given type (part of the type of the given reference) recursively. */
	private static void checkFullyResolved(Type type, TypeReference<?> typeReference) {
		// For List<T>, the argument T arrives here and throws. Bounds of a variable are never
		// followed, so T extends Comparable<T> cannot recurse forever.
		if (type instanceof TypeVariable<?> typeVariable) {
			throw new IllegalArgumentException("Type reference " + typeReference.getType().getTypeName()
					+ " is not fully resolved: it holds the type variable " + typeVariable.getName());
		} else if (type instanceof ParameterizedType parameterizedType) {
			// The owner can hold variables of its own, such as the T of Outer<T>.Inner.
			if (parameterizedType.getOwnerType() != null) {
				checkFullyResolved(parameterizedType.getOwnerType(), typeReference);
			}
			for (Type argument : parameterizedType.getActualTypeArguments()) {
				checkFullyResolved(argument, typeReference);
			}
		} else if (type instanceof GenericArrayType arrayType) {
			checkFullyResolved(arrayType.getGenericComponentType(), typeReference);
		} else if (type instanceof WildcardType wildcardType) {
			// A plain ? has the upper bound Object, which passes. ? extends T or ? super T throws.
			for (Type bound : wildcardType.getUpperBounds()) {
				checkFullyResolved(bound, typeReference);
			}
			for (Type bound : wildcardType.getLowerBounds()) {
				checkFullyResolved(bound, typeReference);
			}
		}
	}

	/** Private constructor, utility class. */
	private TypeReferenceChecker() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
