/**
 * Declares the CLI module: the packages it exports, the packages it opens for reflection, and the
 * libraries it needs.
 */
module com.melnevo.build.cli {
	exports com.melnevo.build.cli;
	exports com.melnevo.build.cli.coverage.commands;
	exports com.melnevo.build.cli.binarysize.commands;
	exports com.melnevo.build.cli.binarysize.dwarf;
	exports com.melnevo.build.cli.binarysize.map;
	exports com.melnevo.build.cli.coverage.parser;
	exports com.melnevo.build.cli.coverage.bullseye;
	exports com.melnevo.build.cli.logging;
	exports com.melnevo.build.cli.logging.options;

	// picocli injects option and mixin fields by reflection, so every package that holds annotated
	// command classes must be opened to it.
	opens com.melnevo.build.cli to info.picocli;
	opens com.melnevo.build.cli.coverage.commands to info.picocli;
	opens com.melnevo.build.cli.binarysize.commands to info.picocli;
	opens com.melnevo.build.cli.logging.options to info.picocli;
	// Opened to Jackson databind so it can read and build the DWARF and map data types by
	// reflection.
	opens com.melnevo.build.cli.binarysize.dwarf to com.fasterxml.jackson.databind;
	opens com.melnevo.build.cli.binarysize.map to com.fasterxml.jackson.databind;

	requires java.base;
	requires java.xml;
	requires java.sql;
	requires com.google.common;
	requires info.picocli;
	requires org.apache.logging.log4j;
	requires com.fasterxml.jackson.annotation;
	requires com.fasterxml.jackson.core;
	requires com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.dataformat.xml;
	// static means the Error Prone annotations are needed at compile time but are optional at run
	// time.
	requires static com.google.errorprone.annotations;
	requires jakarta.xml.bind;
	requires com.melnevo.commons;
	requires com.melnevo.lib.commons;
	requires com.melnevo.report.parser;
	requires com.melnevo.cli.logging;
	requires org.apache.commons.lang3;
	requires org.jspecify;
	requires org.jetbrains.annotations;
	requires com.google.re2j;
	requires org.apache.commons.text;

}
