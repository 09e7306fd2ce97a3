/*
 * Reads XML through XmlSerializationUtils, both into a class and into a Jackson JsonNode, and
 * expects an AssertionError when the target is a collection class. Point has only private fields
 * and no setters, so a passing read shows that fields are filled directly.
 */
package com.melnevo.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests reading XML documents with {@link XmlSerializationUtils}. */
class XmlSerializationUtilsTest {

	@Test
	void readsXmlIntoClassAndJsonNode() throws Exception {
		// Point has no field for extra, so the read passing shows that unknown elements are
		// skipped; the tag elements inside tags become the list.
		String xml = "<point><x>3</x><unit>mm</unit><tags><tag>a</tag><tag>b</tag></tags><extra>1</extra></point>";
		Point point = XmlSerializationUtils.deserializeFromXML(xml, Point.class);
		assertEquals(3, point.x);
		assertEquals(EUnit.MM, point.unit);
		assertEquals(List.of("a", "b"), point.tags);

		// The attribute a becomes a key with a string value, and the repeated element b becomes an
		// array in document order.
		assertEquals("{\"a\":\"1\",\"b\":[\"x\",\"y\"]}",
				XmlSerializationUtils.parseXmlToJsonNode("<r a=\"1\"><b>x</b><b>y</b></r>").toString());
	}

	@Test
	void refusesCollectionClass() {
		AssertionError error = assertThrows(AssertionError.class,
				() -> XmlSerializationUtils.deserializeFromXML("<list><item>a</item></list>", ArrayList.class));
		assertTrue(error.getMessage().startsWith("Tried to deserialize with a Collection/Map class"));
	}

	/** A unit of length. */
	private enum EUnit {
		/** Millimetres. */
		MM
	}

	/** A point read from XML through its private fields. */
	private static class Point {

		private int x;

		private EUnit unit;

		private List<String> tags;
	}

	@Test
	void readsJsonNodeFromStringDeclaringOtherEncoding() throws Exception {
		// The input is already a Java string, so the test expects the ISO-8859-1 declaration to
		// leave the umlaut unchanged.
		assertEquals("{\"name\":\"M\u00fcller\"}", XmlSerializationUtils.parseXmlToJsonNode(
				"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r><name>M\u00fcller</name></r>").toString());
	}
}
