// Small replacement of the maker's commons library class FileSystemUtils for this program.
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for files and directories.
 */
public final class FileSystemUtils {

	/** Names of files that operating systems leave in folders. */
	private static final Set<String> SYSTEM_FILE_NAMES = Set.of(".DS_Store", "Thumbs.db", "desktop.ini");

	/** Reads the content of the given file as UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return readFileUTF8(file.toPath());
	}

	/** Reads the content of the given file as UTF-8. */
	public static String readFileUTF8(Path path) throws IOException {
		return Files.readString(path);
	}

	/** Creates the parent directory of the given file, and its parents, if it does not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		ensureParentDirectoryExists(file.toPath());
	}

	/** Creates the parent directory of the given path, and its parents, if it does not exist. */
	public static void ensureParentDirectoryExists(Path path) throws IOException {
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}

	/** Returns whether the given file name is one of the files an operating system leaves in folders. */
	public static boolean isSystemFileName(String fileName) {
		return SYSTEM_FILE_NAMES.contains(fileName);
	}

	/**
	 * Returns the files and directories below the given directory (not the directory itself) that the given filter
	 * accepts, in depth-first order, each directory's entries sorted by name.
	 */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		File[] children = directory.listFiles();
		if (children == null) {
			return result;
		}
		Arrays.sort(children, Comparator.comparing(File::getName));
		for (File child : children) {
			if (filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				result.addAll(listFilesRecursively(child, filter));
			}
		}
		return result;
	}

	private FileSystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
