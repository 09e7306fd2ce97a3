package com.melnevo.build.cli.coverage.bullseye;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a simplified coverage index for efficient test coverage subtraction from raw testwise coverage.
 */
public class RawTestwiseCoverageBullseyeSubtractionIndex extends BullseyeSubtractionIndex {

	/**
	 * The baseline is parsed right here through the superclass constructor, so parse errors
	 * surface from construction.
	 */
	public RawTestwiseCoverageBullseyeSubtractionIndex(@Nullable TestInfo testInfoToSubtract) throws Exception {
		super(testInfoToSubtract);
	}

	@Override
	public void buildSubtractionIndex(String testInfoToSubtract) throws Exception {
		// Create parser for the baseline coverage content
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();

		// Create and use handler to build the index
		IndexBuilderHandler handler = new IndexBuilderHandler();
		saxParser.parse(new InputSource(new StringReader(testInfoToSubtract)), handler);
	}

	private class IndexBuilderHandler extends DefaultHandler {

		/**
		 * Segments of the open folder, src and fn elements, with push putting the innermost at the
		 * head.
		 */
		private final Deque<String> pathStack = new ArrayDeque<>();
		private SingleFunctionCoverageInfo currentFunction = null;
		private String currentFunctionPath = null;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Track path for building unique identifiers
			if (BullseyeXmlUtils.isPathRelevantTag(localName)) {
				pathStack.push(BullseyeXmlUtils.buildPathSegment(localName, attributes));
			}

			// Process function coverage for index building
			if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName)) {
				currentFunction = new SingleFunctionCoverageInfo();
				// Computed after the function's own segment is pushed, so the path ends with
				// "/fn:<name>".
				currentFunctionPath = buildFullPath();
			}

			// Only probe and block elements add keys. Elements outside any function are skipped
			// because currentFunction is null there.
			if (currentFunction != null) {
				currentFunction.addFunctionElement(localName, attributes);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Store function coverage in the index
			if (BullseyeXmlUtils.FUNCTION_TAG.equals(localName) && currentFunction != null) {
				// Every function is recorded, zero-coverage ones included. A function without
				// probes or blocks stores an empty key set.
				addToSubtractIndex(currentFunctionPath, currentFunction);
				currentFunction = null;
				currentFunctionPath = null;
			}

			if (BullseyeXmlUtils.isPathRelevantTag(localName)) {
				// Must pop for exactly the tags pushed in startElement, or later paths shift.
				pathStack.pop();
			}
		}

		/**
		 * Builds the full path string from the current path stack.
		 * This uses the same path format as BullseyeXmlTrimmer.TrimmerHandler.buildPath().
		 * 
		 * @return The full path string (e.g., "/folder:src/folder:app/src:main.cpp")
		 */
		private String buildFullPath() {
			StringBuilder path = new StringBuilder();
			// toArray returns the head first, i.e. the innermost segment, hence the backwards
			// loop. An empty stack gives "".
			String[] pathElements = pathStack.toArray(new String[0]);
			// Iterate backwards to build path from root to leaf
			for (int i = pathElements.length - 1; i >= 0; i--) {
				path.append("/");
				path.append(pathElements[i]);
			}
			return path.toString();
		}
	}

}
