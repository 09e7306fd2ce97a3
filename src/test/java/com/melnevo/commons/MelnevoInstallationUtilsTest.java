package com.melnevo.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the config file lookup of {@link MelnevoInstallationUtils}. It reads its environment once at class load, so
 * each case runs {@link LocateConfig} in a JVM of its own.
 */
class MelnevoInstallationUtilsTest {

	private static final String NAME = "melnevo.properties";

	@TempDir
	Path tempDir;

	@Test
	void findsConfigFileInConfigVariableWorkingDirectoryAndHome() throws Exception {
		// The child JVM reports paths under its working directory with links resolved, so the
		// expected paths must be real paths too where the temporary folder lies behind a link.
		tempDir = tempDir.toRealPath();
		Path custom = createConfigFile("custom");
		Path work = createConfigFile("work/config");
		Path home = createConfigFile("home/config");
		String customDir = custom.getParent().toString();
		String homeDir = home.getParent().getParent().toString();

		// MELNEVO_CONFIG names the folder holding the file and wins over the config folder of the
		// working directory, which wins over the config folder of MELNEVO_HOME.
		assertEquals(custom.toString(), locate(work.getParent().getParent(), customDir, homeDir));
		assertEquals(work.toString(), locate(work.getParent().getParent(), null, homeDir));
		assertEquals(home.toString(), locate(tempDir, null, homeDir));
		// The temporary folder has no config folder, so with neither variable set nothing is
		// found.
		assertEquals("none", locate(tempDir, null, null));
	}

	private Path createConfigFile(String folder) throws IOException {
		Path file = Files.createDirectories(tempDir.resolve(folder)).resolve(NAME);
		Files.writeString(file, "a=b\n");
		return file;
	}

	/**
	 * Runs {@link LocateConfig} with the given arguments in the given working directory with the given MELNEVO_CONFIG
	 * and MELNEVO_HOME.
	 */
	private static String locate(Path workingDirectory, String melnevoConfig, String melnevoHome, String... args)
			throws Exception {
		// The arguments are joined into one, so the child always gets args[0], an empty string
		// when none are given.
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), LocateConfig.class.getName(), String.join(" ", args))
				.directory(workingDirectory.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
		// Drops values inherited from the test machine so that only the given ones reach the
		// child.
		Map<String, String> environment = builder.environment();
		environment.remove("MELNEVO_CONFIG");
		environment.remove("MELNEVO_HOME");
		if (melnevoConfig != null) {
			environment.put("MELNEVO_CONFIG", melnevoConfig);
		}
		if (melnevoHome != null) {
			environment.put("MELNEVO_HOME", melnevoHome);
		}
		Process process = builder.start();
		// Output is read to its end before waiting, and on a nonzero exit it becomes the failure
		// message.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/** Prints the located config file, or "none"; given "list", prints all config files. */
	static class LocateConfig {

		/** Entry point of the child JVM. */
		public static void main(String[] args) {
			if (args[0].equals("list")) {
				MelnevoInstallationUtils.listConfigFiles().forEach(System.out::println);
				return;
			}
			System.out.println(MelnevoInstallationUtils.locateConfigFile(NAME).map(File::getPath).orElse("none"));
		}
	}

	@Test
	void listsAConfigFolderNamedRelativelyOnce() throws Exception {
		Path work = createConfigFile("work/config").getParent().getParent();
		// The relative "config" names the same folder as the config folder of the working
		// directory, which must be listed once.
		assertEquals(1, locate(work, "config", null, "list").lines().count());
	}
}
