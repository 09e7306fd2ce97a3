// Small replacement of the maker's commons library class UrlUtils for this program.
package org.solmerio.lib.commons.net;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for URLs.
 */
public final class UrlUtils {

	/** Parses the given string into a {@link URI}. */
	public static URI parseUri(String uri) throws URISyntaxException {
		return new URI(uri);
	}

	private UrlUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
