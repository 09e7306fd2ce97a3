package com.melnevo.build.cli.coverage.bullseye;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Buffers all events related to the given XML element, to only print them to output if the element will not be trimmed. */
class ElementContext implements IElementContext {

	/** Unique path of the represented element within the code. */
	private final String path;

	/** Buffer of events that can be printed to a {@link ContentHandler} */
	private final Deque<ConsumerWithException<ContentHandler, SAXException>> bufferedElements = new ArrayDeque<>();

	/** Whether at least one child element has been appended. */
	private boolean childrenAdded = false;

	ElementContext(String path) {
		this.path = path;
	}

	/** Called when the start of the original element in the input file is encountered. */
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// SAX parsers may reuse the Attributes object after startElement returns, so replaying it
		// later needs a copy.
		final Attributes attributesCopy = new AttributesImpl(attributes);
		bufferedElements.push(handler -> handler.startElement(uri, localName, qName, attributesCopy));
	}

	/** Called whenever data of the corresponding element in the input file is encountered. */
	public void characters(char[] ch, int start, int length) {
		// The parser may overwrite its char buffer, so only the given range is copied, and replay
		// starts at offset 0.
		char[] copy = Arrays.copyOfRange(ch, start, start + length);
		bufferedElements.push(handler -> handler.characters(copy, 0, length));
	}

	/** Whether the corresponding element (or at least one of its descendants) contains non-trimmed elements. */
	public boolean hasChildren() {
		return childrenAdded;
	}

	/** Called when the end of the original element in the input file is encountered. */
	public void endElement(String uri, String localName, String qName) {
		bufferedElements.push(handler -> handler.endElement(uri, localName, qName));
	}

	/** Appends the given context to our list of descendants unless it is a {@link NOPContext}, i.e. trimmed. */
	public void appendChildren(IElementContext childContext) {
		if (childContext instanceof NOPContext) {
			return;
		}
		// The child is replayed at this point in the parent's buffer, so it keeps its position
		// relative to the parent's text.
		bufferedElements.push(childContext::flush);
		childrenAdded = true;
	}

	@Override
	public String getPath() {
		return path;
	}

	/** Prints the buffered events to the given output. */
	public void flush(ContentHandler output) throws SAXException {
		// push adds at the head, so iterating in reverse replays events in the order they arrived.
		for (ConsumerWithException<ContentHandler, SAXException> consumer : bufferedElements.reversed()) {
			consumer.accept(output);
		}
	}

}
