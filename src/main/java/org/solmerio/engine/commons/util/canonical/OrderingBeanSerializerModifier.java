package org.solmerio.engine.commons.util.canonical;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdDelegatingSerializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.ClassUtil;
import com.fasterxml.jackson.databind.util.Converter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Custom {@link BeanSerializerModifier} that allows changing the serialization
 * of a collection by customizing the order. For that the annotation
 * {@link CanonicalJson} needs to be present on a bean property of type
 * {@link Collection} or subtypes.
 */
class OrderingBeanSerializerModifier extends BeanSerializerModifier {

	/** Generated serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Check bean properties for whether the annotation is present. In case
	 * of a present annotation, read the elements for ordering and register a
	 * serializer that actively sorts on serialization. This allows to preserve
	 * all annotations of the bean property.
	 */
	@Override
	public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
			BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
		for (BeanPropertyWriter beanProperty : beanProperties) {
			CanonicalJson canonicalJson = beanProperty
					.getAnnotation(CanonicalJson.class);
			if (canonicalJson != null) {
				applyCanonicalJson(config, beanProperty, canonicalJson);
			}
		}

		// The writers are changed in place, so the same list goes back.
		return beanProperties;
	}

	/**
	 * Register a serializer that converts the source collection into a sorted
	 * collection before writing it out.
	 */
	private static <T> void applyCanonicalJson(SerializationConfig config,
			BeanPropertyWriter beanProperty, CanonicalJson canonicalJson) {
		if (!Collection.class
				.isAssignableFrom(beanProperty.getType().getRawClass())) {
			throw new IllegalArgumentException(String.format(
					"Type %s is not supported for ordered serialization",
					beanProperty.getType().getRawClass()));
		}

		// The comparator is built once, when the property's serializer is set up, so mistakes in
		// the annotation fail there rather than on each write.
		Comparator<T> comparator = buildComparator(config, beanProperty,
				canonicalJson.ordering());
		StdDelegatingSerializer serializer = new StdDelegatingSerializer(
				new SortedCollectionConverter<>(comparator,
						beanProperty.getType())) {

			/**
			 * Tells an empty collection (e.g. for {@code JsonInclude.Include.NON_EMPTY}), which the delegate of the
			 * assigned serializer, never resolved, cannot.
			 */
			@Override
			public boolean isEmpty(SerializerProvider provider, Object value) {
				// The cast holds because applyCanonicalJson rejects every non-Collection property
				// before this serializer is created.
				return ((Collection<?>) value).isEmpty();
			}
		};
		// Only the value serializer is replaced. The writer keeps its name and other annotations
		// and stays in the returned list.
		beanProperty.assignSerializer(serializer);
	}

	/** Instantiate or create the {@code Comparator} from the annotation. */
	@SuppressWarnings("unchecked")
	private static <T> Comparator<T> buildComparator(
			SerializationConfig config,
			BeanPropertyWriter beanProperty, CanonicalJson.OrderBy orderBy) {

		// Exactly one of comparator and properties must be set; both or neither is rejected below.
		boolean hasComparator = orderBy.comparator() != CanonicalJson.OrderBy.NoComparator.class;
		boolean hasProperties = orderBy.properties().length > 0;
		if (hasComparator && hasProperties) {
			throw new IllegalArgumentException(String.format(
					"%s annotation on %s has properties (%s) and a "
							+ "comparator (%s) defined, but only one can be present",
					CanonicalJson.OrderBy.class.getSimpleName(), beanProperty.getMember(),
					Arrays.toString(orderBy.properties()),
					orderBy.comparator()));
		}
		if (!hasComparator && !hasProperties) {
			throw new IllegalArgumentException(String.format(
					"%s annotation on %s has neither properties nor a comparator defined",
					CanonicalJson.OrderBy.class.getSimpleName(), beanProperty.getMember()));
		}

		if (hasComparator) {
			return instantiateComparatorByClass(config, orderBy.comparator());
		}

		// Property names are resolved against the element type, not the collection type.
		return instantiateComparatorByProperties(config,
				beanProperty.getType().getContentType(), orderBy.properties());
	}

	/**
	 * Create a {@code Comparator} by comparing on properties in the given order. All properties need to be
	 * accessible and have a "natural order".
	 */
	private static <T> Comparator<T> instantiateComparatorByProperties(
			SerializationConfig config, JavaType contentType,
			String[] properties) {
		// The chain starts from the no-op comparator. Its thenComparing override hands back the
		// first real comparator, so the chain never carries a comparison that always returns zero.
		@SuppressWarnings("rawtypes")
		Comparator result = EmptyComparator.getInstance();
		// Names come from Jackson's introspection under this config, so the annotation must list
		// the serialized property names, with any renaming applied, not raw field names.
		Map<String, BeanPropertyDefinition> propertiesByName = config
				.introspect(contentType).findProperties().stream()
				.collect(Collectors.toMap(BeanPropertyDefinition::getName,
						Function.identity()));

		for (String propertyName : properties) {
			BeanPropertyDefinition propertyDefinition = propertiesByName
					.get(propertyName);
			if (propertyDefinition == null) {
				throw new IllegalArgumentException(
						String.format("Property \"%s\" was not found on %s",
								propertyName, contentType.getRawClass()));
			}

			// Primitive properties pass because getValue returns them boxed, and every boxed
			// primitive type is Comparable.
			if (!Comparable.class.isAssignableFrom(
					propertyDefinition.getRawPrimaryType())
					&& !propertyDefinition.getRawPrimaryType().isPrimitive()) {
				throw new IllegalArgumentException(String.format(
						"Property \"%s\" is not of type Comparable (detected type: %s)",
						propertyName, propertyDefinition.getRawPrimaryType()));
			}

			AnnotatedMember accessor = propertyDefinition.getAccessor();

			if (config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
				accessor.fixAccess(config
						.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
			}

			// Properties are compared in the listed order, and later ones only break ties. A null
			// value sorts before any non-null one. With {"name", "id"}, the elements (b,1), (a,2),
			// (a,1) come out as (a,1), (a,2), (b,1).
			result = result.thenComparing(accessor::getValue,
					Comparator.nullsFirst(Comparator.naturalOrder()));
		}
		return result;
	}

	/**
	 * Create a {@code Comparator} by instantiating the given comparator class. Needs to have a non-private no-args
	 * constructor. The only check performed is whether this instance can be created.
	 */
	private static <T> @NonNull Comparator<T> instantiateComparatorByClass(
			SerializationConfig config,
			Class<? extends Comparator> comparatorClass) {
		try {
			Constructor<? extends Comparator> constructor = comparatorClass
					.getDeclaredConstructor();
			// getDeclaredConstructor also finds private constructors, so they are refused
			// explicitly here.
			if (Modifier.isPrivate(constructor.getModifiers())) {
				throw new IllegalArgumentException(String.format(
						"Comparator %s only has a private no-args constructor and cannot be instantiated",
						comparatorClass));
			}

			// Without this step, a package-private or protected constructor can fail in
			// newInstance with IllegalAccessException, which is reported as "Unable to
			// instantiate".
			if (config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
				ClassUtil.checkAndFixAccess(constructor,
						config.isEnabled(
								MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
			}

			return constructor.newInstance();
		} catch (InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			throw new IllegalArgumentException(
					String.format("Unable to instantiate %s", comparatorClass),
					e);
		} catch (NoSuchMethodException e) {
			// This is also reached for a non-static inner comparator class, whose constructor
			// takes the enclosing instance and so has no zero-argument form.
			throw new IllegalArgumentException(
					String.format("Comparator %s has no invocable no-args constructor", comparatorClass),
					e);
		}
	}

	/**
	 * Helper class to wrap the source collection together with its comparator. The collection is sorted with the
	 * comparator during serialization.
	 */
	private static class SortedCollection<T> {

		/**
		 * Underlying collection that is supposed to be ordered on
		 * serialization.
		 */
		private final Collection<T> source;

		/**
		 * Comparator that is used to sort the collection on serialization.
		 */
		private final Comparator<T> comparator;

		public SortedCollection(Collection<T> source,
				Comparator<T> comparator) {
			this.source = source;
			this.comparator = comparator;
		}

		/** Serialize the underlying collection using the stored comparator. */
		@JsonValue
		public List<T> toJson() {
			// A fresh list is sorted on each write and the source is left untouched. The sort is
			// stable, so elements that compare equal keep the source's iteration order.
			return source.stream().sorted(comparator)
					.collect(Collectors.toList());
		}

	}

	/**
	 * Converter implementation that returns the {@link SortedCollection} for
	 * input of the same type. The default serializer for a {@link Collection}
	 * (or any subtype) will then be used to serialize the ordered collection.
	 */
	private static class SortedCollectionConverter<T> implements
			Converter<Collection<T>, SortedCollection<T>> {

		/**
		 * Comparator that is used to create {@link SortedCollection} instances
		 * later on.
		 */
		private final Comparator<T> comparator;

		/**
		 * Input type to the converter, which is a collection or subtype thereof.
		 */
		private final JavaType inputType;

		private SortedCollectionConverter(Comparator<T> comparator,
				JavaType inputType) {
			this.inputType = inputType;
			this.comparator = comparator;
		}

		/** Returns the collection type given on construction. */
		@Override
		public JavaType getInputType(TypeFactory typeFactory) {
			return inputType;
		}

		/** Return the generic collection type for the {@link SortedCollection}.*/
		@Override
		public JavaType getOutputType(TypeFactory typeFactory) {
			return typeFactory.constructCollectionLikeType(SortedCollection.class,
					inputType.getContentType());
		}

		/** Create the appropriate {@link SortedCollection} instance for the converter.*/
		@Override
		public SortedCollection<T> convert(Collection<T> value) {
			// A new wrapper is made per write; the sorting itself happens when toJson is called.
			return new SortedCollection<>(value, comparator);
		}

	}

	/**
	 * Simple {@link Comparator} implementation, that only serves to stop
	 * chaining pointless comparators and which returns the given input
	 * {@code other} for {@code thenComparing}.
	 */
	private static class EmptyComparator<T> implements Comparator<T> {

		/**
		 * It holds no state, so one raw instance serves every element type.
		 */
		private final static EmptyComparator INSTANCE = new EmptyComparator<>();

		public static <T> EmptyComparator<T> getInstance() {
			return INSTANCE;
		}

		@Override
		public Comparator<T> reversed() {
			// Reversing an order in which everything is equal leaves it unchanged.
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Comparator<T> thenComparing(Comparator<? super T> other) {
			return (Comparator<T>) other;
		}

		@Override
		public int compare(T o1, T o2) {
			return 0;
		}

	}

}
