package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/** The context of a trimmed element: swallows all it is given, so nothing of the element is printed. */
class NOPContext implements IElementContext {

	/**
	 * Start events of this element and of everything below it are dropped.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// trimmed
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// trimmed
	}

	/** Always false, since all children are swallowed. */
	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// trimmed
	}

	/**
	 * A child context handed in is discarded without being flushed, so nothing below a trimmed
	 * element reaches the output.
	 */
	@Override
	public void appendChildren(IElementContext childContext) {
		// trimmed
	}

	/** The empty path, since a trimmed element is not looked up by its path. */
	@Override
	public String getPath() {
		return "";
	}

	/**
	 * Nothing was buffered, so flushing adds nothing to the parent.
	 */
	@Override
	public void flush(ContentHandler output) {
		// trimmed
	}

}
