package com.melnevo.commons.annotation;

import com.google.common.collect.Streams;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.atteo.classindex.ClassIndex;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities to search for classes annotated with a specific annotation via the ClassIndex library.
 */
public final class ClassIndexUtils {

	/**
	 * Find all classes annotated with the given annotation. Reported classes on which the annotation is not present are filtered
	 * out.
	 */
	public static List<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		// Drops null entries and classes the index reports without the annotation. Since
		// isAnnotationPresent only sees runtime-retained annotations, an annotation without
		// runtime retention always gives an empty list.
		return Streams.stream(ClassIndex.getAnnotated(annotation))
				.filter(Objects::nonNull)
				.filter(c -> c.isAnnotationPresent(annotation)).collect(Collectors.toList());
	}

	/** Find all classes that inherit from the given base class. */
	public static <T> Stream<Class<? extends T>> getSubclasses(Class<T> superClass) {
		return Streams.stream(ClassIndex.getSubclasses(superClass)).filter(Objects::nonNull);
	}

	/** Find all concrete (not abstract) classes that inherit from the given base class. */
	public static <T> Stream<Class<? extends T>> getConcreteSubclasses(Class<T> superClass) {
		// Interfaces carry the abstract modifier too, so they are excluded along with abstract
		// classes.
		return getSubclasses(superClass).filter(c -> !Modifier.isAbstract(c.getModifiers()));
	}

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private ClassIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
