/*
 * Checks ServiceUtils by its results only: isValidServerAddress accepts an existing folder path or
 * a well-formed http URL, and getErrorMessageForInvalidIdentifiers returns empty for a good name
 * or a message that starts with the given kind.
 */
package com.melnevo.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the checks of server addresses and identifiers in {@link ServiceUtils}. */
class ServiceUtilsTest {

	@Test
	void checksServerAddress(@TempDir Path folder) {
		// The folder from JUnit's TempDir exists during the test, so its plain path counts as
		// valid, while a child of it that was never created does not.
		assertTrue(ServiceUtils.isValidServerAddress(folder.toString()));
		assertTrue(ServiceUtils.isValidServerAddress("http://localhost:8080/melnevo"));
		assertFalse(ServiceUtils.isValidServerAddress("melnevo"));
		assertFalse(ServiceUtils.isValidServerAddress(folder.resolve("missing").toString()));
		// The space inside the host name makes this URL malformed.
		assertFalse(ServiceUtils.isValidServerAddress("http://bad host"));
	}

	@Test
	void namesInvalidIdentifiers() {
		assertEquals(Optional.empty(), ServiceUtils.getErrorMessageForInvalidIdentifiers("my-project", "Project"));
		// For a name with a line break, the expected message quotes only its first five characters
		// and "...", while the tab case below quotes the whole name.
		assertEquals(Optional.of("Project \"lineb...\" contains linebreaks"),
				ServiceUtils.getErrorMessageForInvalidIdentifiers("line\nbreak in name", "Project"));
		assertEquals(Optional.of("Project \"a\tb\" contains invisible Unicode control characters"),
				ServiceUtils.getErrorMessageForInvalidIdentifiers("a\tb", "Project"));
		assertEquals(Optional.of("Project is empty"), ServiceUtils.getErrorMessageForInvalidIdentifiers("", "Project"));
	}
}
