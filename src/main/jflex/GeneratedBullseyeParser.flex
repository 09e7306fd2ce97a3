package com.melnevo.build.cli.coverage.bullseye.jflex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Scanner over a Bullseye XML coverage report: nested folder and src elements holding fn elements, which hold probe and
 * block elements. Subclasses are told about each probe and block element of the executed functions (fn_cov not "0"),
 * the line of these functions and their end.
 */
%%

%abstract
%class GeneratedBullseyeParser
%function parse
%int
%unicode

%{
	/** Names of the enclosing folder and src elements, from the outermost one. */
	private final Deque<String> pathNames = new ArrayDeque<>();

	/** Name of the element whose start tag is being read. */
	private String tagName;

	/** Attributes of the element whose start tag is being read, by name, with their values unescaped. */
	private final Map<String, String> attributes = new HashMap<>();

	/** Attributes of the element whose start tag is being read, as written. */
	private final List<String> writtenAttributes = new ArrayList<>();

	/** Name of the executed function that is being read, or null outside of an executed function. */
	private String executedFunctionName;

	/**
	 * Called for each probe or block element of an executed function.
	 *
	 * @param path            the path of the function's source file: the names of the enclosing folders and of the src,
	 *                        joined with "/"
	 * @param functionName    the name of the function
	 * @param functionElement the attributes of the element as written, which identify it within the function
	 */
	protected abstract void handleFunctionElementOfExecutedFunction(String path, String functionName,
		String functionElement);

	/** Called with the line of an executed function, i.e. the line of its function probe. Does nothing by default. */
	protected void handleLineOfExecutedFunction(int line) {
		// nothing to do by default
	}

	/** Called at the end of an executed function. */
	protected abstract void handleEndOfExecutedFunction();

	/** Starts reading the start tag of the given element. */
	private void startTag(String name) {
		tagName = name;
		attributes.clear();
		writtenAttributes.clear();
	}

	/** Records an attribute of the start tag, written as name="value". */
	private void addAttribute(String text) {
		int equalsIndex = text.indexOf('=');
		String value = text.substring(text.indexOf('"', equalsIndex) + 1, text.length() - 1);
		attributes.put(text.substring(0, equalsIndex).trim(), StringEscapeUtils.unescapeXml(value));
		writtenAttributes.add(text);
	}

	/** Handles the start of the element whose start tag has been read. */
	private void startElement() {
		switch (tagName) {
			case "folder", "src" -> pathNames.addLast(attributes.get("name"));
			case "fn" -> executedFunctionName = "0".equals(attributes.get("fn_cov")) ? null : attributes.get("name");
			case "probe", "block" -> {
				if (executedFunctionName != null) {
					handleFunctionElementOfExecutedFunction(String.join("/", pathNames), executedFunctionName,
						String.join(" ", writtenAttributes));
					if ("probe".equals(tagName) && "function".equals(attributes.get("kind"))) {
						handleLineOfExecutedFunction(Integer.parseInt(attributes.get("line")));
					}
				}
			}
			default -> {
				// other elements do not matter
			}
		}
	}

	/** Handles the end of the given element. */
	private void endElement(String name) {
		switch (name) {
			case "folder", "src" -> pathNames.removeLast();
			case "fn" -> {
				if (executedFunctionName != null) {
					handleEndOfExecutedFunction();
					executedFunctionName = null;
				}
			}
			default -> {
				// other elements do not matter
			}
		}
	}
%}

Space = [ \t\r\n]
Name = [A-Za-z_][A-Za-z0-9_:.\-]*
Attribute = {Name} {Space}* "=" {Space}* \" [^\"]* \"

%state TAG

%%

<YYINITIAL> {
	"<?" ~"?>"                  { /* XML declaration */ }
	"<!--" ~"-->"               { /* comment */ }
	"<" {Name}                  { startTag(yytext().substring(1)); yybegin(TAG); }
	"</" {Name} {Space}* ">"    { endElement(yytext().substring(2, yytext().length() - 1).trim()); }
	[^<]+                       { /* text between elements */ }
}

<TAG> {
	{Attribute}                 { addAttribute(yytext()); }
	{Space}+                    { /* between attributes */ }
	">"                         { startElement(); yybegin(YYINITIAL); }
	"/>"                        { startElement(); endElement(tagName); yybegin(YYINITIAL); }
}
