package com.melnevo.build.cli.binarysize.map;

/**
 * Enum for the different sections in a link map file.
 */
public enum EMapFileEntryType {

	/**
	 * Each constant stands for one "# Name:" header the parser recognises. Any other header name
	 * makes parsing throw.
	 */
	OBJECT_FILE, SECTION, SYMBOL, DEAD_STRIPPED_SYMBOL, PATH, ARCH
}
