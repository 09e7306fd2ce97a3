/*
 * Represents one function's recorded coverage as a set of string keys built from its probe and
 * block elements. Equality and hashing depend only on that set, so two instances match when they
 * hold the same keys in any order. Duplicates collapse.
 */
package com.melnevo.build.cli.coverage.bullseye;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Attributes;

public class SingleFunctionCoverageInfo {

	private final Set<String> functionElementKeys = new HashSet<>();

	public void addFunctionElement(String localName, Attributes attributes) {
		if (BullseyeXmlUtils.PROBE_TAG.equals(localName)) {
			String probeKey = getProbeKey(attributes);
			functionElementKeys.add(probeKey);
		} else if (BullseyeXmlUtils.BLOCK_TAG.equals(localName)) {
			String blockKey = getBlockKey(attributes);
			functionElementKeys.add(blockKey);
		}
	}

	/**
	 * Stored as given, so it matches only if it already has the probe or block key format.
	 */
	public void addFunctionElement(String attributes) {
		functionElementKeys.add(attributes);
	}

	private static String getProbeKey(Attributes attributes) {
		String line = attributes.getValue("line");
		String column = attributes.getValue("column");
		String kind = attributes.getValue("kind");
		String event = attributes.getValue("event");
		return line + ":" + column + ":" + kind + ":" + event;
	}

	private static String getBlockKey(Attributes attributes) {
		String line = attributes.getValue("line");
		String entered = attributes.getValue("entered");
		return line + ":" + entered;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SingleFunctionCoverageInfo that = (SingleFunctionCoverageInfo) o;
		return Objects.equals(functionElementKeys, that.functionElementKeys);
	}

	@Override
	public int hashCode() {
		// The hash follows the current keys, so an instance must gain no keys after being stored
		// in a hash-based set.
		return Objects.hashCode(functionElementKeys);
	}

}
