/*
 * Turns input directories into TestInput records. Every file named
 * TestwiseOptionMixin.METADATA_FILE_NAME below an input directory marks one test. Each directory
 * next to that file is taken as a coverage format, whose name maps to all non-system files beneath
 * it.
 */
package com.melnevo.build.cli.coverage.commands;

import com.melnevo.build.cli.ExitHelper;
import com.melnevo.build.cli.logging.UserLogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class FileTraversalUtils {

	public static List<TestInput> retrieveTestInputsByInputPaths(String[] pathNames) {
		List<TestInput> testInputs = new ArrayList<>();
		for (String inputPath : pathNames) {
			File inputFile = new File(inputPath);
			// Files are rejected as well as missing paths, because every input must be a
			// directory.
			if (!inputFile.exists() || !inputFile.isDirectory()) {
				UserLogUtils.notifyErrorWithoutStackTrace("Input path " + inputPath + " does not exist or is not a valid directory.");
				ExitHelper.exit(1);
			}

			List<File> metadataFiles = FileSystemUtils.listFilesRecursively(inputFile, file -> file.getName()
					.equals(TestwiseOptionMixin.METADATA_FILE_NAME));

			// A directory without metadata is only logged; the remaining paths are still
			// processed.
			if (!metadataFiles.isEmpty()) {
				metadataFiles.forEach(metadataFile -> addTestInputFromMetadata(metadataFile, testInputs));
			} else {
				UserLogUtils.notifyErrorWithoutStackTrace("No metadata.json found in input path or any descendant.");
			}
		}

		return testInputs;
	}

	private static void addTestInputFromMetadata(File metadataFile, List<TestInput> testInputs) {
		// Get all folders in current directory. These folders are named after coverage formats for which coverage is provided
		// for the current test. Each folder contains coverage reports matching the name.
		File[] coverageFormatDirectories = metadataFile.getParentFile().listFiles(File::isDirectory);

		// The parent of a found file is a directory, so null here signals an I/O error. An empty
		// folder gives an empty array and leads to a TestInput with no formats.
		if (coverageFormatDirectories == null) {
			UserLogUtils.notifyErrorWithoutStackTrace("There are no folders with coverage reports present in the test directory " + metadataFile.getParentFile().getAbsolutePath());
			return;
		}

		Map<String, List<File>> coverageFormatToFiles = new HashMap<>();

		for (File coverageFormatDirectory : coverageFormatDirectories) {
			String coverageFormat = coverageFormatDirectory.getName();

			List<File> coverageFiles = FileSystemUtils.listFilesRecursively(coverageFormatDirectory,
					file -> !file.isDirectory() && !FileSystemUtils.isSystemFileName(file.getName()));

			// Format directories without files are logged and left out of the map, so every entry
			// has at least one file.
			if (coverageFiles.isEmpty()) {
				UserLogUtils.notifyMessage("No coverage reports found for provided coverage directory " + coverageFormatDirectory + ".");
			} else {
				coverageFormatToFiles.put(coverageFormat, coverageFiles);
			}
		}

		// The test is added even if no format directory had files.
		testInputs.add(new TestInput(metadataFile, coverageFormatToFiles));
	}
}
