package org.solmerio.engine.commons.util.canonical;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * Orders a collection-valued bean property in the canonical JSON (see {@link CanonicalJsonModule}), either by
 * properties of its elements or by a comparator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface CanonicalJson {

	/** The ordering of the elements of the annotated collection. */
	OrderBy ordering();

	/** An ordering: exactly one of {@link #properties()} and {@link #comparator()} must be given. */
	@interface OrderBy {

		/**
		 * The names of the element properties to order by, compared in the given order by their natural order (nulls
		 * first).
		 */
		String[] properties() default {};

		/** The comparator class to order by, instantiated through its no-args constructor. */
		Class<? extends Comparator<?>> comparator() default NoComparator.class;

		/** Marker for {@link #comparator()} that no comparator is given. */
		abstract class NoComparator implements Comparator<Object> {
			// marker only
		}
	}
}
