package com.mivorio.dev842139.app1070169;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities a web screen hands its links to.
 *
 * The app's own links have the form {@code mivorio://<Screen>/<page>}: the host is the simple
 * class name of an activity in this package, and the path, when there is one, is passed as the
 * NAVIGATION_PAGE extra, which a web screen appends to its asset folder. For example
 * {@code mivorio://Website800280/page.html} opens Website800280 on
 * {@code file:///android_asset/Website800280/page.html}, and {@code mivorio://Facebook70281}
 * opens Facebook70281 on its start URL.
 */
final class IntentUtils {

	static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app1070169.NAVIGATION_PAGE";

	private IntentUtils() {
	}

	/**
	 * Opens the URL with ACTION_VIEW, in a browser for a web URL. Throws
	 * ActivityNotFoundException when no app takes it.
	 */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the app screen an app link names. Returns false when the link names no activity of
	 * this package or the activity cannot be started.
	 */
	static boolean openUri(Context context, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.isEmpty()) {
			return false;
		}
		Class<?> activityClass;
		try {
			activityClass = Class.forName(IntentUtils.class.getPackage().getName() + "." + screen);
		} catch (ClassNotFoundException e) {
			return false;
		}
		if (!Activity.class.isAssignableFrom(activityClass)) {
			return false;
		}
		Intent intent = new Intent(context, activityClass);
		String page = uri.getPath();
		if (page != null && !page.isEmpty()) {
			intent.putExtra(NAVIGATION_PAGE, page);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds the compose intent for an sms or smsto link. Any other scheme is refused with an
	 * IllegalArgumentException.
	 */
	static Intent buildIntent(Uri uri, String scheme) {
		if (!"sms".equals(scheme) && !"smsto".equals(scheme)) {
			throw new IllegalArgumentException("Not an sms link: " + uri);
		}
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
