package com.melnevo.build.cli.coverage.bullseye;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** The root context: writes all events and appended children straight to the output instead of buffering them. */
class WritingElement implements IElementContext {

	/** The output that all events are written to. */
	private final ContentHandler output;

	/** Whether at least one child element has been appended. */
	private boolean childrenAdded = false;

	/**
	 * Nothing is buffered, so events reach the output in the order they arrive.
	 */
	WritingElement(ContentHandler output) {
		this.output = output;
	}

	/** Writes the start of the element to the output. */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		output.startElement(uri, localName, qName, attributes);
	}

	/** Writes the data to the output. */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		output.characters(ch, start, length);
	}

	@Override
	public boolean hasChildren() {
		// True once any child was appended, even one that wrote nothing, such as a trimmed element
		// whose flush is empty.
		return childrenAdded;
	}

	/** Writes the end of the element to the output. */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		output.endElement(uri, localName, qName);
	}

	/** Flushes the given context straight to the output. */
	@Override
	public void appendChildren(IElementContext childContext) throws SAXException {
		// The flag is set only after the flush returns, so a SAXException from the child leaves
		// hasChildren unchanged.
		childContext.flush(output);
		childrenAdded = true;
	}

	/** The empty root of all paths. */
	@Override
	public String getPath() {
		return "";
	}

	/** Does nothing, since all events have already been written. */
	@Override
	public void flush(ContentHandler output) {
		// nothing is buffered
	}

}
