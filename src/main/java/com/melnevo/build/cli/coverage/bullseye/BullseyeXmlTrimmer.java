/*
 * Streams a Bullseye coverage XML file through SAX and writes a trimmed copy to a string. Each
 * open element gets a context on a stack that buffers its events. On its end tag, an element is
 * handed to its parent only if it survives the trim rules. A function element is dropped in three
 * cases: it has zero coverage and coverable functions are excluded, the baseline index holds the
 * same probe and block keys at the same path, or nothing inside it is kept.
 */
package com.melnevo.build.cli.coverage.bullseye;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles XML trimming for Bullseye coverage files with optional baseline subtraction
 */
public class BullseyeXmlTrimmer {

	/**
	 * When false, functions whose fn_cov, cd_cov and d_cov attributes are all "0" are left out of
	 * the output.
	 */
	private final boolean includeCoverableFunctions;
	private final BullseyeSubtractionIndex subtractionIndex;

	public BullseyeXmlTrimmer(boolean includeCoverableFunctions, @Nullable TestInfo testInfoToSubtract) throws Exception {
		this.includeCoverableFunctions = includeCoverableFunctions;
		// The baseline is parsed here, in the constructor, so baseline parse errors surface when
		// the trimmer is created, not when a file is trimmed.
		subtractionIndex = new RawTestwiseCoverageBullseyeSubtractionIndex(testInfoToSubtract);
	}

	/**
	 * Processes the XML content by trimming empty elements and optionally subtracting previous coverage.
	 *
	 * @param file The file to process
	 * @return Processed XML content as a string
	 */
	public String trimAndSubtractCoverageForTest(File file) throws IOException, SAXException, ParserConfigurationException, TransformerConfigurationException {
		// Create SAX parser factory
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness, SAX parsers may pass an empty localName, and every tag test
		// in the handler compares localName.
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();

		// Create writer for output
		StringWriter stringWriter = new StringWriter();

		// Create a TransformerHandler for output
		SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
		// An identity handler: the SAX events that reach it are serialized unchanged into
		// stringWriter.
		TransformerHandler handler = tf.newTransformerHandler();
		Transformer transformer = handler.getTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		handler.setResult(new StreamResult(stringWriter));

		// Create our custom handler to process the XML
		TrimmerHandler trimmerHandler = new TrimmerHandler(handler);

		// Parse with our handler
		saxParser.parse(file, trimmerHandler);

		// The string is only complete after parse has delivered endDocument.
		return stringWriter.toString();
	}

	/**
	 * Turns input events into buffered contexts and decides, per element, whether its buffer is
	 * handed up to the parent.
	 */
	private class TrimmerHandler extends DefaultHandler {
		private final TransformerHandler output;

		/**
		 * Mirrors the currently open elements; the bottom entry is the WritingElement that wraps
		 * the output.
		 */
		private final Deque<IElementContext> contextStack = new ArrayDeque<>();
		/**
		 * Collects probe and block keys of the function currently open; null between functions.
		 */
		private SingleFunctionCoverageInfo functionInfo = new SingleFunctionCoverageInfo();

		TrimmerHandler(TransformerHandler output) {
			this.output = output;
			contextStack.push(new WritingElement(output));
		}

		@Override
		public void startDocument() throws SAXException {
			output.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			output.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName)) {
				// Reset before the zero-coverage check so a skipped function still starts with
				// fresh keys.
				functionInfo = new SingleFunctionCoverageInfo();

				if (!includeCoverableFunctions && BullseyeXmlUtils.hasZeroCoverage(attributes)) {
					// Pushed so the unconditional pop in endElement stays paired with this start
					// tag.
					contextStack.push(new NOPContext());
					return;
				}

			} else if (functionInfo != null) {
				// Only probe and block children add keys; other tags are ignored by
				// addFunctionElement.
				functionInfo.addFunctionElement(localName, attributes);
			}

			String path = buildPath(localName, attributes, getTopContext().getPath());

			ElementContext context = new ElementContext(path);
			context.startElement(uri, localName, qName, attributes);
			contextStack.push(context);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// After this pop, the top of the stack is the parent element.
			IElementContext context = contextStack.pop();
			context.endElement(uri, localName, qName);

			if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName) && functionInfo != null) {
				// A match requires the identical set of probe and block keys at the identical
				// path.
				boolean coverageShouldBeSubtracted = subtractionIndex.shouldFunctionBeSubtracted(context.getPath(), functionInfo);

				if (coverageShouldBeSubtracted) {
					functionInfo = null;
					// Returning here skips appending, so the function's buffered events are never
					// flushed.
					return;
				}
				functionInfo = null;
			}

			// folder, src and fn survive only if some descendant was kept. Other tags are always
			// kept. For example, a src whose functions were all trimmed is dropped, and so is its
			// folder if nothing else remains.
			if (context.hasChildren() || !BullseyeXmlUtils.isPathRelevantTag(localName)) {
				IElementContext parentContext = getTopContext();
				parentContext.appendChildren(context);
			}
		}

		@NonNull
		private IElementContext getTopContext() {
			return Objects.requireNonNull(contextStack.peek());
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text goes to the innermost open element's buffer.
			getTopContext().characters(ch, start, length);
		}

		/**
		 * Extracts the unique name of the code element to build the per-test coverage paths.
		 */
		public static String buildPath(String localName, Attributes attributes, String parentPath) {
			// Only folder, src and fn add a segment. For example, an fn named f adds "/fn:f" to
			// its parent's path, and probes inherit the path unchanged.
			boolean isRelevant = BullseyeXmlUtils.isPathRelevantTag(localName);
			String path = parentPath;
			if (isRelevant) {
				path = parentPath + "/" + BullseyeXmlUtils.buildPathSegment(localName, attributes);
			}
			return path;
		}
	}
}
