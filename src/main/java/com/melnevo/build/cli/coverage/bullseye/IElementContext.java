package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Interface for managing XML element content during coverage processing
 */
public interface IElementContext {

	/** Called when the start of the original element in the input file is encountered. */
	void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException;

	/** Called whenever data of the corresponding element in the input file is encountered. */
	void characters(char[] ch, int start, int length) throws SAXException;

	/** Whether the corresponding element (or at least one of its descendants) contains non-trimmed elements. */
	boolean hasChildren();

	/** Called when the end of the original element in the input file is encountered. */
	void endElement(String uri, String localName, String qName) throws SAXException;

	/** Appends the given context to our list of descendants if it is not trimmed. */
	void appendChildren(IElementContext childContext) throws SAXException;

	/**
	 * Path of the nearest enclosing folder, src or fn element. It is the parent path for child
	 * elements and, for functions, the subtraction lookup key.
	 */
	String getPath();

	/** Prints the buffered events to the given output, unless the element is trimmed. */
	void flush(ContentHandler output) throws SAXException;

}
