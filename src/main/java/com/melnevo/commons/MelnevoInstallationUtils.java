package com.melnevo.commons;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Util to detect the correct config files and repositories based on standard Melnevo installations for CLI tools.
 */
public final class MelnevoInstallationUtils {

	/** Path to the Melnevo installation directory (root of the extracted zip). Not mandatory. */
	private static final String MELNEVO_HOME_ENV_VAR = "MELNEVO_HOME";
	/**
	 * Path to the Melnevo configuration directory. Config files found here take precedence over those in the root
	 * directories. Not mandatory.
	 */
	private static final String MELNEVO_CONFIG_ENV_VAR = "MELNEVO_CONFIG";
	/** Name of the config directory within a root directory. */
	private static final String CONFIG_DIR_NAME = "config";

	/**
	 * Static fields initialise in textual order, and each detect method reads the fields above it.
	 * Reordering them would pass null.
	 */
	private static final Path WORKING_DIRECTORY = detectWorkingDirectory();
	private static final @Nullable Path INSTALLATION_DIRECTORY = detectInstallationDirectory();
	private static final ImmutableList<Path> ROOT_DIRECTORIES = detectRootDirectories(WORKING_DIRECTORY,
			INSTALLATION_DIRECTORY);
	private static final ImmutableList<Path> CONFIG_DIRECTORIES = detectConfigDirectories(ROOT_DIRECTORIES);

	/**
	 * LOGGER is assigned after the directory fields, so the detect methods run before it exists
	 * and must not log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/* Root directory discovery */

	private static Path detectWorkingDirectory() {
		return Paths.get(System.getProperty("user.dir"));
	}

	private static @Nullable Path detectInstallationDirectory() {
		String melnevoHome = System.getenv(MELNEVO_HOME_ENV_VAR);
		// An unset or empty MELNEVO_HOME both mean there is no installation directory.
		if (!StringUtils.isEmpty(melnevoHome)) {
			return Paths.get(melnevoHome);
		}

		return null;
	}

	private static ImmutableList<Path> detectRootDirectories(Path workingDirectory,
			@Nullable Path installationDirectory) {
		List<Path> rootDirs = new ArrayList<>();
		// The list order is the lookup precedence: working directory first, then the installation
		// directory.
		rootDirs.add(workingDirectory);
		if (installationDirectory != null) {
			rootDirs.add(installationDirectory);
		}

		return ImmutableList.copyOf(rootDirs);
	}

	/* Config dir discovery */

	private static ImmutableList<Path> detectConfigDirectories(ImmutableList<Path> rootDirectories) {
		List<Path> configDirs = new ArrayList<>();

		// MELNEVO_CONFIG goes first, so its files take precedence over any root's config
		// directory.
		String customConfigDir = System.getenv(MELNEVO_CONFIG_ENV_VAR);
		if (!StringUtils.isEmpty(customConfigDir)) {
			configDirs.add(Paths.get(customConfigDir));
		}

		// The result is fixed at class load. Directories that don't exist then are dropped and are
		// not picked up if created later.
		rootDirectories.forEach(dir -> configDirs.add(dir.resolve(CONFIG_DIR_NAME)));

		// Deduplicate taking care for example the same path with a trailing slash or named relatively.
		return configDirs.stream() //
				.filter(configDir -> Files.isDirectory(configDir)) //
				.map(configDir -> configDir.toAbsolutePath().normalize()).distinct() //
				.collect(ImmutableList.toImmutableList());
	}

	/* Root directory access */

	/** Returns the Melnevo installation path if given. */
	public static Optional<Path> getInstallationDirectory() {
		return Optional.ofNullable(INSTALLATION_DIRECTORY);
	}

	/** Searches for the given name in the current and all root directories and returns the first readable path. */
	public static Optional<Path> locateRootPath(String name) {
		// An absolute name resolves to itself in every entry. Files.isReadable also accepts
		// directories.
		return Streams
				.concat(//
						Stream.of(Paths.get(name)), // current working dir
						ROOT_DIRECTORIES.stream().map(dir -> dir.resolve(name))) // further root dirs
				.filter(Files::isReadable) //
				.findFirst();
	}

	/** Returns the located root path, or the plain path of the given name if none was found. */
	public static Path getRootPath(String name) {
		// The fallback path may not exist; callers must check.
		return locateRootPath(name).orElse(Paths.get(name));
	}

	/** Returns the directories with the given name from within the melnevo repository's server directory. */
	public static UnmodifiableSet<Path> getRepositoryDirectories(String name) {
		Set<Path> result = new HashSet<>();
		// The name resolves against the working directory, and that directory is included if it
		// exists.
		Path rootPath = Paths.get(name).toAbsolutePath();
		if (Files.isDirectory(rootPath)) {
			result.add(rootPath.toAbsolutePath());
		}

		// Only dev mode supports this, and getMelnevoRepositoryRootPath asserts it.
		Path serverPath = getMelnevoRepositoryRootPath(rootPath).resolve("server");

		CCSMAssert.isTrue(Files.isDirectory(serverPath),
				() -> String.format("Expected to find a \"server\" directory within the melnevo repository: %s",
						serverPath.getParent().toAbsolutePath()));
		try {
			Files.walkFileTree(serverPath, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
					// Depth 0 and depth 1 are always entered. Only depth-2 directories are
					// compared with name.
					if (dir.equals(serverPath) || dir.getParent().equals(serverPath)) {
						// Continue search in subdirectories until level=1
						return FileVisitResult.CONTINUE;
					} else if (dir.endsWith(name)) {
						result.add(dir.toAbsolutePath());
						// Stops after the first match in each depth-1 directory, so there is at
						// most one hit per module.
						return FileVisitResult.SKIP_SIBLINGS;
					}
					// Non-matching depth-2 directories are not searched deeper.
					return FileVisitResult.SKIP_SUBTREE;
				}
			});

		} catch (IOException e) {
			// An I/O error ends the walk early, and the matches found so far are still returned.
			LOGGER.error("Unable to detect all check-descriptions paths", e);
		}

		// Return as an unmodifiable set, making it clear that it must not be changed
		return CollectionUtils.asUnmodifiable(result);
	}

	/**
	 * Walks up from the given path to the melnevo repository root, which is identified by a {@code gradlew.bat} file.
	 */
	private static Path getMelnevoRepositoryRootPath(Path rootPath) {
		// This is only required for dev mode
		CCSMAssert.isTrue(EFeatureToggle.ENABLE_DEV_MODE.isEnabled(),
				() -> String.format("Expected feature toggle \"%s\" to be enabled", EFeatureToggle.ENABLE_DEV_MODE));
		Path currentPath = rootPath;

		// Stops at the first directory that contains gradlew.bat, starting with rootPath itself.
		// Walking past the file system root yields null.
		while (!(currentPath == null || Files.exists(currentPath.resolve("gradlew.bat")))) {
			currentPath = currentPath.getParent();
		}

		// Throws NullPointerException with this message when no ancestor qualifies.
		return Objects.requireNonNull(currentPath,
				() -> String.format("Could not find \"melnevo\" repository root directory within: %s", rootPath));
	}

	/* Config file discovery */

	/** Searches for config files in all relevant config directories and returns one if exists. */
	public static Optional<File> locateConfigFile(String filename) {
		// Only the first readable match is returned, in CONFIG_DIRECTORIES precedence order.
		return CONFIG_DIRECTORIES.stream() //
				.map(configDir -> configDir.resolve(filename).toFile()) //
				.filter(File::canRead) //
				.findFirst();
	}

	/* Config dir access */

	public static List<Path> getConfigDirectories() {
		// This is the immutable list itself, so callers cannot modify it.
		return CONFIG_DIRECTORIES;
	}

	/** Lists all readable files in relevant config directory, ignoring directories. */
	public static Stream<File> listConfigFiles() {
		// Files from every config directory are included, so the same file name may appear more
		// than once.
		return CONFIG_DIRECTORIES.stream()//
				.flatMap(MelnevoInstallationUtils::listReadableFiles) //
				.map(Path::toFile);
	}

	private static Stream<Path> listReadableFiles(Path directory) {
		try {
			return Files.list(directory) //
					.filter(Files::isReadable) //
					.filter(file -> Files.isRegularFile(file));
		} catch (IOException e) {
			// A directory that can't be listed contributes nothing and does not abort the other
			// directories.
			return Stream.empty();
		}
	}

	private MelnevoInstallationUtils() {
		// The exception also blocks instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

}
