/*
 * Provides a line-based lookahead parser. nextLine holds the line that has been read but not yet
 * consumed: the constructor reads the first line, and it becomes null once input ends. Subclasses
 * test it with peek, skip it with advance, or consume it with accept, which does so only when the
 * pattern fully matches and the extra condition holds.
 */
package com.melnevo.build.cli.binarysize;

import com.google.common.base.Predicates;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.io.Closeable;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class BinaryInfoParserBase implements Closeable {

	private final LineNumberReader reader;

	protected @Nullable String nextLine;

	public BinaryInfoParserBase(Reader reader) throws IOException {
		this.reader = new LineNumberReader(reader);
		this.nextLine = this.reader.readLine();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Checks, without consuming input, whether the next chars are four spaces
	 * followed by a non-whitespace char.
	 */
	protected boolean nextCharsAreOneIndentationAndNonWhitespace() throws IOException {
		// The reader is already past nextLine, so this inspects the start of the line after it,
		// and mark and reset restore the position. If fewer than five chars are read, including at
		// end of input, the result is false.
		reader.mark(10);
		char[] chars = new char[5];
		int numberOfReadChars = reader.read(chars);
		reader.reset();

		return numberOfReadChars == 5 && chars[0] == ' ' && chars[1] == ' ' && chars[2] == ' ' && chars[3] == ' '
				&& !Character.isWhitespace(chars[4]);
	}

	protected void advance() throws IOException {
		this.nextLine = this.reader.readLine();
	}

	protected boolean peek(Pattern tokenPattern) {
		return !isEof() && tokenPattern.matcher(this.nextLine).matches();
	}

	protected Optional<Matcher> accept(Pattern tokenPattern) throws IOException {
		return accept(tokenPattern, Predicates.alwaysTrue());
	}

	protected Optional<Matcher> accept(Pattern tokenPattern, Predicate<Matcher> condition) throws IOException {
		if (isEof()) {
			return Optional.empty();
		}

		Matcher token = tokenPattern.matcher(this.nextLine);
		if (token.matches() && condition.test(token)) {
			advance();
			return Optional.of(token);
		}
		return Optional.empty();
	}

	protected boolean isEof() {
		return this.nextLine == null;
	}

	protected int getCurrentLine() {
		// LineNumberReader counts the lines already read, and that count includes the buffered
		// nextLine.
		return reader.getLineNumber();
	}
}
