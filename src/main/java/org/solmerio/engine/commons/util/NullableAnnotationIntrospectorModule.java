package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.AnnotatedParameter;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;

import org.jspecify.annotations.Nullable;

/**
 * A Jackson module which processes the nullity of fields etc. Non-nullable fields must thus be present in serialized
 * JSON representations, while nullable fields can be omitted. This is only relevant for deserialization.
 */
public class NullableAnnotationIntrospectorModule extends SimpleModule {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public void setupModule(SetupContext context) {
		// The introspector is inserted as the primary one. It never returns null from
		// hasRequiredMarker, so secondary introspectors, including @JsonProperty(required), are
		// never consulted for that marker.
		context.insertAnnotationIntrospector(new NullableAnnotationIntrospector());
	}

	/**
	 * Annotation introspector that marks every member as required unless its type is annotated with
	 * {@link Nullable}, which is not taken into account by Jackson by default.
	 */
	private static class NullableAnnotationIntrospector extends NopAnnotationIntrospector {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** {@inheritDoc} */
		@Override
		public Boolean hasRequiredMarker(AnnotatedMember member) {
			// Only the type-use annotation on the member's type is checked, not declaration
			// annotations. Every member without @Nullable is required, primitives included. For an
			// array, the marker must sit as String @Nullable [].
			return !getAnnotatedTypeForMember(member).isAnnotationPresent(Nullable.class);
		}
	}

	/**
	 * Finds the annotated java type for the given member. This supports fields, methods (return type, or parameter
	 * type of a setter) and method parameters; other members cause an {@link IllegalArgumentException}.
	 *
	 * @see AnnotatedType
	 */
	public static AnnotatedType getAnnotatedTypeForMember(AnnotatedMember member) {
		if (member instanceof AnnotatedField) {
			return ((AnnotatedField) member).getAnnotated().getAnnotatedType();
		} else if (member instanceof AnnotatedMethod method && method.getParameterCount() == 1) {
			return method.getAnnotated().getAnnotatedParameterTypes()[0];
		} else if (member instanceof AnnotatedMethod) {
			return ((AnnotatedMethod) member).getAnnotated().getAnnotatedReturnType();
		} else if (member instanceof AnnotatedParameter parameter) {
			int index = parameter.getIndex();
			// The owner is a constructor or factory method. The index selects the parameter's
			// annotated type.
			return ((Executable) parameter.getOwner().getAnnotated()).getAnnotatedParameterTypes()[index];
		} else {
			throw new IllegalArgumentException(
					"Unexpected member type " + member.getClass() + " for " + member.getName() + "!");
		}
	}
}
