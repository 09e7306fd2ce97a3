package com.melnevo.commons.service;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Some utility functions for services/clients. */
public final class ServiceUtils {

	/**
	 * Validate a given Melnevo server url or directory. This method checks if the given path is an existing file or directory or
	 * if it has a valid url format.
	 *
	 * @param serverUrlOrDirectory URL of the Melnevo server or a path to an existing directory
	 * @return true if the given string is either an existing path or a valid url
	 */
	public static boolean isValidServerAddress(String serverUrlOrDirectory) {
		// An existing local file or directory is accepted before any URL check. A path is
		// therefore valid even if it would not parse as a URI.
		if (new File(serverUrlOrDirectory).exists()) {
			return true;
		}

		// Without this, strings like "host:8080" would count as valid, because URI parsing reads
		// "host" as a scheme.
		if (!serverUrlOrDirectory.contains("://")) {
			return false;
		}

		try {
			UrlUtils.parseUri(serverUrlOrDirectory);
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Verifies the given identifier regarding its validity to be used by Melnevo. Returns an error message if invalid, or empty if
	 * the identifier is valid.
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String name, String identifierDescription) {
		// Quotes the identifier, shortens it with truncateWithThreeDots to 9, and removes
		// linebreaks so the message stays on one line.
		Function<String, String> formatIdentifier =
				(identifier) -> "\"" + StringUtils.removeAll(StringUtils.truncateWithThreeDots(identifier, 9), "\n") + "\"";

		if (name.contains("\n")) {
			return Optional.of(identifierDescription + " " + formatIdentifier.apply(name) + " contains linebreaks");
		}

		// \p{C} also matches linebreaks, so the linebreak check must stay first to keep its own
		// message. "(?s)" lets "." cross lines. A tab or a zero-width space fails here.
		if (name.matches("(?s).*\\p{C}.*")) {
			return Optional.of(
					identifierDescription + " " + formatIdentifier.apply(name) + " contains invisible Unicode control characters");
		}

		// An empty name passes both earlier checks, so it is only caught here.
		if (name.equals("")) {
			return Optional.of(identifierDescription + " is empty");
		}

		return Optional.empty();
	}

	private ServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
