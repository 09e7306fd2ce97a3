package com.melnevo.commons.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.atteo.classindex.IndexAnnotated;
import org.atteo.classindex.IndexSubclasses;
import org.junit.jupiter.api.Test;

/** Tests finding classes by an indexed annotation and by superclass with {@link ClassIndexUtils}. */
class ClassIndexUtilsTest {

	@Test
	void findsClassesByAnnotationAndSuperclass() {
		assertEquals(List.of(Plugin.class), ClassIndexUtils.getAnnotated(Indexed.class));
		// Indirect subclasses count too, abstract ones included; a set is compared, so no order is
		// fixed.
		assertEquals(Set.of(Plugin.class, AbstractPlugin.class),
				ClassIndexUtils.getSubclasses(PluginBase.class).collect(Collectors.toSet()));
		// Dropping abstract classes leaves only Plugin.
		assertEquals(List.of(Plugin.class), ClassIndexUtils.getConcreteSubclasses(PluginBase.class).toList());
	}

	/** Annotation whose classes are indexed at compile time. */
	@IndexAnnotated
	@Retention(RetentionPolicy.RUNTIME)
	@interface Indexed {
		// marker
	}

	/** Base class whose subclasses are indexed at compile time. */
	@IndexSubclasses
	abstract static class PluginBase {
		// no members
	}

	/** An abstract subclass. */
	abstract static class AbstractPlugin extends PluginBase {
		// no members
	}

	/** A concrete, annotated subclass. */
	@Indexed
	static class Plugin extends AbstractPlugin {
		// no members
	}
}
