package com.mivorio.dev842139.app1070169;

import android.net.Uri;

/**
 * Tests and readable forms of the URIs the web screens route.
 */
final class UriUtils {

	/** Longest text that shorten() leaves as it is. */
	private static final int MAX_LENGTH = 60;

	private UriUtils() {
	}

	/** True exactly for the app's own links, those with the mivorio scheme. */
	static boolean isInternalUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** True for http and https URIs, which the WebView loads itself. */
	static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The URI as text, with its percent escapes decoded. */
	static String describe(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Cuts text longer than MAX_LENGTH characters and ends it with an ellipsis. */
	static String shorten(String text) {
		if (text.length() <= MAX_LENGTH) {
			return text;
		}
		return text.substring(0, MAX_LENGTH - 1) + "\u2026";
	}

	/**
	 * The dial URI of a tel link: the number alone after "tel:", so "tel://555-0100" and
	 * "tel:555-0100" both become "tel:555-0100".
	 */
	static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number == null) {
			number = "";
		}
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.fromParts("tel", number, null);
	}
}
