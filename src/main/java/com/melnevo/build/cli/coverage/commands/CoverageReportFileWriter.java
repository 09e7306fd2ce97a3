/*
 * Writes any report object as JSON to a file, creating missing parent directories first. A fresh
 * ObjectMapper serializes CompactLines with LineRangeSerializer and omits null fields.
 */
package com.melnevo.build.cli.coverage.commands;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class CoverageReportFileWriter {

	public static <T> void writeReportToFile(File outputFile, T report) throws IOException {
		SimpleModule module = new SimpleModule();
		module.addSerializer(CompactLines.class, new LineRangeSerializer());
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(module);
		// Fields that are null are left out of the JSON instead of being written as null.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		FileSystemUtils.ensureParentDirectoryExists(outputFile);
		mapper.writeValue(outputFile, report);
	}
}
