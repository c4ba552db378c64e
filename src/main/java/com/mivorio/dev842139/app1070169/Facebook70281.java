/*
 * Shows one web page in a WebView screen and decides where each link goes. PageWebViewClient
 * tracks page state and sends every link to the WebView, to an external app, or nowhere.
 * ChromeWebViewClient grants storage quota and runs the geolocation prompt. That prompt can wait
 * on a runtime permission request and finish in onRequestPermissionsResult through the shared
 * pendingGeoCallback and pendingGeoOrigin fields. onCreate configures the view and picks the first
 * page, and the lifecycle methods pause and resume the view and cookie syncing, while currentUrl,
 * lastUrl, pageLoading and resumed are shared between the clients and the activity.
 */
package com.mivorio.dev842139.app1070169;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook70281 extends MivorioActivity {

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String LOCATION_PERMISSIONS[] = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Navigation callbacks; returning true from the URL override methods keeps the WebView from
	 * loading the URL itself, and false lets it load.
	 */
	final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL this client routed or let through; the about:blank branch of handleUrlOverride
		 * reloads or re-routes it, so most exit paths update it before returning.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag so a menu built later does not show the indicator again,
			// then collapses the refresh action view.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// about:blank is what showErrorDialog loads over a failed page; clearing history here
			// keeps Back from returning to that blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the failed page's address, which Retry
			// and the refresh menu reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks funnel into showErrorDialog, which ignores failures of anything
			// but the main page.
			showErrorDialog(view, failingUrl);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String url = request.getUrl().toString();
			showErrorDialog(view, url);
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// Release the WebView after its render process has gone.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// Returning true reports the loss as handled, so the system does not end the app over
			// it.
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the view loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		private void showErrorDialog(final WebView view, String failingUrl) {
			// Only display for current page, suppress dialog for resource failures.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Replaces the error page with a blank one; onPageStarted leaves currentUrl
				// unchanged for it, so the retry target survives.
				view.loadUrl("about:blank");
				// The dialog appears only while the activity is in the foreground and not
				// finishing, since resumed is set in onResume and cleared in onPause.
				if (resumed && !isFinishing()) {

					// Show dialog to ask user to check their connection and retry.
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook70281.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");

					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Reloads the page that failed; currentUrl still holds it because
								// the blank page never overwrote it.
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
			}
		}

		/**
		 * Used for sms and smsto; lastUrl is set before launching so the about:blank reroute can
		 * retry it. Returns false and shows a toast when building or starting the intent throws.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				// Launch any URL for which a handler is found.
				Intent intent = IntentUtils.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No handler found.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Checks run in a fixed order: internal URIs, then the listed custom schemes, then the
		 * external fallback, then asset and blank pages, and the first match decides. Example:
		 * "tel:123" hits the tel branch, opens the dialer and returns true, so the view never
		 * loads it.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Links the app handles itself:
			if (UriUtils.isInternalUri(uri)) {
				// A toast with a readable form of the URI reports a failed open; the link is
				// consumed either way.
				if (!IntentUtils.openUri(Facebook70281.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Handle custom schemes:
			if ("tel".equals(scheme)) {
				// Dial action on a URI built by UriUtils.toDialUri and passed through
				// UriHelper.decorate; a toast reports a missing dialer.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriHelper.decorate(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!intentFallbackEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriHelper.decorate(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.decorate(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.decorate(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.decorate(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.decorate(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Hand links to an external app when fallback is enabled:
			if (intentFallbackEnabled) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					// Any exception from here on lands in the outer catch, which picks its toast
					// by how far the conversion got.
					externalUri = UriHelper.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), externalUrl);
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception ex2) {
					// The catch reports the most specific URI available: the shortened original
					// for web URIs, the converted one if conversion finished, else the original;
					// every case consumes the link.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.shorten(UriUtils.describe(uri)) }),
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(externalUri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = externalUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.describe(uri) }), Toast.LENGTH_SHORT)
							.show();
					lastUrl = url;
					return true;
				}
			}

			// Load asset URLs as normal.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// Handle empty pages to remove them from history and redirect back to useful URL.
			if ("about:blank".equalsIgnoreCase(url)) {
				String originalUrl = lastUrl;
				Uri originalUri = Uri.parse(originalUrl);
				// Only load the original URL if it references a Web URL.
				boolean reroute = (originalUri != null) && !("".equals(originalUri.getScheme()));
				if (reroute) {
					String originalScheme = originalUri.getScheme();
					// reroute ends up true only for the listed custom schemes, whose previous URL
					// is sent back through handleUrlOverride to launch its app again; any other
					// previous URL, such as an http page, is reloaded in the view instead.
					reroute = "mivorio".equals(originalScheme) || "tel".equals(originalScheme) || "mailto".equals(originalScheme)
							|| "geo".equals(originalScheme) || "market".equals(originalScheme) || "vnd.youtube".equals(originalScheme)
							|| "sms".equals(originalScheme) || "smsto".equals(originalScheme);
				}
				if (reroute) {
					handleUrlOverride(view, originalUri);
				}
				else {
					view.loadUrl(originalUrl);
				}
				return true;
			}

			// Any other URL is recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * Shared launcher for the custom schemes; a toastResId of 0 suppresses the failure toast.
		 * Returns whether an activity was started.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int toastResId) {
			lastUrl = uri.toString();
			try {
				// Launch any URL for which a handler is found.
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No handler found.
				if (toastResId != 0) {
					Toast.makeText(Facebook70281.this.getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

	/**
	 * Chrome callbacks: database quota growth and the geolocation permission prompt.
	 */
	final class ChromeWebViewClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for; for example, an estimate of 5 MB yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every request is denied at once and the choice is not
			// remembered.
			if (geolocationEnabled) {

				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70281.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70281.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We already have permission to access location - allow.
					callback.invoke(origin, true, false);
				}
				else {
					// Save callback and origin and request permission.
					pendingGeoCallback = callback;
					// Saved so the dialog buttons or onRequestPermissionsResult can answer the
					// WebView later; a newer prompt overwrites an older pending one.
					pendingGeoOrigin = origin;

					// If the user said no - tell them it's important!
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70281.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook70281.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK asks for the permissions again; Cancel and dismissing the
								// dialog both deny the origin without remembering the choice.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Allow to ask again.
										ActivityCompat.requestPermissions(Facebook70281.this, LOCATION_PERMISSIONS, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Reject the request.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

									default:
										break;
								}
							}

						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Reject the request.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}

						};
						new android.support.v7.app.AlertDialog.Builder(Facebook70281.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else {
						// With no rationale needed, the system request goes out directly, and its
						// answer arrives in onRequestPermissionsResult with code 1.
						ActivityCompat.requestPermissions(Facebook70281.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Shared across instances; isParentReachable asks it about the theme named "material".
	 */
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	/**
	 * Refresh item whose expanded action view serves as the loading indicator; it stays null until
	 * onCreateOptionsMenu runs.
	 */
	MenuItem refreshItem;
	WebView webView;

	int themeColor = -1;
	private int lastState = -1;
	private boolean intentFallbackEnabled = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
	 * indicator for a load that began before the menu existed.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Address of the main page, never about:blank; it tells page failures from resource failures
	 * and is the target for Retry and refresh.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; it gates the error dialog.
	 */
	private boolean resumed;

	/**
	 * Geolocation callback waiting on a permission result; it is cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	public Facebook70281() {
		super();
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. Lookup
	 * and invocation failures are swallowed, so a missing method does nothing, and so does a null
	 * webView.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e2) {
			} catch (InvocationTargetException e3) {
			}
		}
	}

	/**
	 * Does nothing before the menu exists.
	 */
	protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook70281_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// -1 means the theme colour has not been read yet.
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		setToolbarTitle(R.string.Facebook70281_activity_title);

		// The sync manager must exist before onPageFinished, onPause and onResume call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are API 21 settings, so they are applied only
		// from that version on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// The single zoomEnabled flag drives zoom support, built-in gestures and the wide-viewport
		// overview together; on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				// Start a View event with the file's URL and MIME type:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Downloads open in whatever app handles the URL and MIME type; if none does, the
				// URL goes to IntentUtils.openUrl.
				intent.setDataAndType(Uri.parse(url), mimeType);

				// Attempt to load the file in a web browser:
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					// No app could handle intent - attempt to open file in web
					// browser:
					IntentUtils.openUrl(webView.getContext(), url);
				}

			}

		});

		String startingPagePath = "";

		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent and give null, which the check below treats like an empty
			// path.
			startingPagePath = intent.getStringExtra("com.mivorio.dev842139.app1070169.NAVIGATION_PAGE");
		}

		// A navigation extra takes precedence over saved state. The path is appended straight to
		// the asset prefix with no separator added, so "/a.html" loads a.html from the asset
		// folder that the prefix ends with.
		if (startingPagePath != null && !startingPagePath.equals("")) {
			webView.loadUrl("file:///android_asset/Facebook70281" + startingPagePath);
		}
		else {
			// Restoring saved state brings back the history after recreation; only a fresh start
			// loads the default URL from resources.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Facebook70281_webview_content));
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a load has already started, so the indicator is expanded
		// again from pageLoading.
		if (pageLoading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the screen only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					// currentUrl is loaded instead of calling reload() because after an error the
					// view shows about:blank, and reloading would only reload that blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, stops cookie syncing and clears resumed so no
		// error dialog appears in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the location request while a geolocation callback is pending; any other
		// result goes to the superclass.
		if (requestCode == 1 /* Location */&& pendingGeoCallback != null && pendingGeoOrigin != null) {

			// Grant permission if all requested permissions are granted.
			boolean granted = true;
			// An empty result array counts as denied; otherwise a single denied entry denies the
			// whole request.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			else {
				granted = false;
			}

			// Report the result without remembering it.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

			// Clear saved data.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing and marks the activity as in the
		// foreground for the error dialog.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView history is written to the bundle too, and onCreate then restores it.
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
		setContentView(R.layout.webview_main);
	}
}
