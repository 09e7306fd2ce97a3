package com.melnevo.build.cli.coverage.commands;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Holds metadata.json file and relevant coverage files for a single test input (as provided by the user).
 */
public record TestInput(File metadataFile, Map<String, List<File>> coverageFormatToFiles) {
}
