// Small replacement of the maker's commons library class CompactLines for this program.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;

/**
 * A set of line numbers, stored compactly in a {@link BitSet}. Iteration yields the lines in ascending order.
 */
public class CompactLines implements Iterable<Integer>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The lines contained in this set: bit {@code n} is set if line {@code n} is contained. */
	private final BitSet lines = new BitSet();

	/** Creates an empty set of lines. */
	public CompactLines() {
		// nothing to do
	}

	/** Adds the given line. */
	public void add(int line) {
		lines.set(line);
	}

	/** Adds all lines of the given set. */
	public void addAll(CompactLines other) {
		lines.or(other.lines);
	}

	/** Removes the given line. */
	public void remove(int line) {
		lines.clear(line);
	}

	/** Removes all lines of the given set. */
	public void removeAll(CompactLines other) {
		lines.andNot(other.lines);
	}

	/** Returns whether the given line is contained. */
	public boolean contains(int line) {
		return line >= 0 && lines.get(line);
	}

	/** Returns the number of lines. */
	public int size() {
		return lines.cardinality();
	}

	/** Returns whether no line is contained. */
	public boolean isEmpty() {
		return lines.isEmpty();
	}

	/** Returns an iterator over the lines in ascending order. */
	@Override
	public Iterator<Integer> iterator() {
		return lines.stream().iterator();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompactLines otherLines && lines.equals(otherLines.lines);
	}

	@Override
	public int hashCode() {
		return lines.hashCode();
	}

	@Override
	public String toString() {
		return lines.toString();
	}
}
