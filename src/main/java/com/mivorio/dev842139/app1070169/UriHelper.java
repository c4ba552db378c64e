package com.mivorio.dev842139.app1070169;

import android.net.Uri;

/**
 * Gives the URI a web screen launches for a link it hands to another app.
 */
final class UriHelper {

	private UriHelper() {
	}

	/**
	 * The URI to launch for a link of the given category (5432 dial, sms and market links,
	 * 5418 mail and map links, 5383 video links). No category changes the link, so it is
	 * launched as written: never null, with its scheme kept.
	 */
	static Uri decorate(Uri uri, int category) {
		return uri;
	}

	/** The URI opened outside the app for a link the WebView does not load: the link itself. */
	static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
