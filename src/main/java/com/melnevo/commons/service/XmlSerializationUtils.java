package com.melnevo.commons.service;

import com.ctc.wstx.api.InvalidCharHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for XML (de)serialization with Jackson. */
public final class XmlSerializationUtils {

	/**
	 * One shared mapper for all calls. It matches enum names regardless of case and ignores
	 * unknown elements instead of failing. It reads and writes fields of any visibility, with no
	 * getters needed.
	 */
	private static final XmlMapper XML_MAPPER = XmlMapper.builder().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY).build();

	static {
		// Registered in the static initializer, before any use, so Jakarta XML binding annotations
		// are honored next to Jackson's own.
		XML_MAPPER.registerModule(new JakartaXmlBindAnnotationModule());
		// handler replaces characters that are invalid in XML with '?'
		if (XML_MAPPER.getFactory().getXMLOutputFactory().isPropertySupported("com.ctc.wstx.outputInvalidCharHandler")) {
			XML_MAPPER.getFactory().getXMLOutputFactory().
					setProperty("com.ctc.wstx.outputInvalidCharHandler", new InvalidCharHandler.ReplacingHandler('?'));
		}
		// Lets XML 1.0 input contain character references that only XML 1.1 allows, instead of
		// failing to parse. It is set only if the input factory supports the property.
		if (XML_MAPPER.getFactory().getXMLInputFactory().isPropertySupported("com.ctc.wstx.allowXml11EscapedCharsInXml10")) {
			XML_MAPPER.getFactory().getXMLInputFactory().
					setProperty("com.ctc.wstx.allowXml11EscapedCharsInXml10", true);
		}
	}

	/**
	 * Deserializes a given xml into an object of the given expectedClass
	 *
	 * @param xml           the content to be deserialized from
	 * @param expectedClass the class of the objects. Generic types of the class will have to be of the class String. Other generic
	 *                      types are possible using
	 *                      {@link #deserializeFromXML(String, JavaType)}
	 * @param <T>           the type of the deserialized object
	 * @return the object deserialized from the given xml of type expectedClass
	 * @throws IOException if content cannot be deserialized to the expected class
	 */
	public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
		// A raw Map or Collection class has no element type, so its elements would not become the
		// intended type. Callers must build a JavaType and use the overload instead.
		if (Map.class.isAssignableFrom(expectedClass) || Collection.class.isAssignableFrom(expectedClass)) {
			CCSMAssert.fail(
					"Tried to deserialize with a Collection/Map class. " +
							"This will fail if the elements of the class (generic types) are any other than String. " +
							"Construct and pass a more detailed JavaType instead.");
		}
		// A type built from a plain Class carries no type arguments.
		return deserializeFromXML(xml, TypeFactory.defaultInstance().constructType(expectedClass));
	}

	/**
	 * This method is mostly meant to be called with using {@link TypeFactory#defaultInstance()} constructType methods, e.g. via
	 * <code>defaultInstance().constructCollectionType***</code> for collections or
	 * <code>defaultInstance().constructParametricType</code> for more complex combinations of types.
	 *
	 * @param xml          the xml to be deserialized
	 * @param expectedType the expected type of the deserialized object. It is the caller's responsibility to provide the correct
	 *                     generic types
	 * @param <T>          the type of the deserialized object
	 * @return the object deserialized from the given xml
	 * @throws IOException if the content cannot be deserialized to the expected type
	 */
	public static <T> T deserializeFromXML(String xml, JavaType expectedType) throws IOException {
		return XML_MAPPER.readValue(xml, expectedType);
	}

	/**
	 * Retrieves a JsonNode instance from a given xml
	 *
	 * @see JsonNode
	 */
	public static JsonNode parseXmlToJsonNode(String xml) throws IOException {
		// Uses the same mapper settings as deserialization, including ignoring unknown elements.
		return XML_MAPPER.readTree(xml);
	}

	private XmlSerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
