/*
 * Hosts one WebView that shows either a bundled asset page chosen by an intent extra, a restored
 * session, or a configured start URL. Links are routed through the nested view client, which lets
 * ordinary web pages load in place and sends telephone, messaging, mail, map, store and video
 * links to other apps. Page start and finish callbacks keep the current URL and a loading flag in
 * the activity, which drive the refresh indicator, the refresh action and the connection-error
 * dialog. The chrome client bridges WebView geolocation prompts to runtime location permissions by
 * parking the pending callback in activity fields until the permission result arrives.
 */
package com.mivorio.dev842139.app1070169;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Website800280 extends MivorioActivity {
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	/**
	 * Shows the loading indicator by expanding the refresh action view; before the menu exists
	 * this does nothing, and onCreateOptionsMenu calls it again if a load is already running.
	 */
	protected final void startRefreshing() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	/**
	 * When true, non-web links are rewritten and handed to other apps, and sms links take that
	 * route instead of their own branch.
	 */
	private boolean externalRouting = false;
	private boolean geolocationEnabled = false;
	private boolean loading = false;
	/**
	 * Set only between onResume and onPause; the connection-error dialog is shown only while this
	 * is true.
	 */
	private boolean resumed;
	private boolean zoomEnabled = true;
	/**
	 * URL of the last page started other than about:blank, so after an error it still names the
	 * page that failed.
	 */
	private String currentUrl;
	int themeColor = -1;
	private int windowColor = -1;
	MenuItem refreshItem;
	WebView webView;

	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Pending WebView geolocation request, kept while a runtime permission request or rationale
	 * dialog is outstanding.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failed call is silently ignored, and nothing happens once the WebView has been released.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) try {
			WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
			return;
		} catch (NoSuchMethodException e) {
			return;
		} catch (IllegalAccessException e) {
			return;
		} catch (InvocationTargetException e) {
		}
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website800280_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// The parent screen is reachable only under the "material" theme.
		return themeHelper.isTheme(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means the theme colour has not been read yet.
		if (this.themeColor == -1)
			this.themeColor = AppInfo.getThemeColor(this);
		setToolbarTitle(R.string.Website800280_activity_title);
		// The cookie sync manager must exist before onResume and onPause call getInstance on it.
		CookieSyncManager.createInstance(this);
		this.webView = ((WebView) findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new PageChromeClient());
		if (this.geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new PageViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go in the app's private databases directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to another app as a view intent carrying the MIME type; if no app
		// accepts that, the bare URL is opened through IntentUtils instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Website800280.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openUrl(Website800280.this.webView.getContext(), url);
				}
			}
		});
		String pageToLoad = "";
		Intent intent = this.getIntent();
		// getStringExtra may return null, which the next check treats the same as an empty string.
		if (null != intent) pageToLoad = intent.getStringExtra("com.mivorio.dev842139.app1070169.NAVIGATION_PAGE");

		// A non-empty extra always wins over saved state; saved state is used only when there is
		// no extra, and the configured start URL only on a fresh start.
		if (pageToLoad == null || pageToLoad.equals("")) {
			if (savedInstanceState != null)
				this.webView.restoreState(savedInstanceState);
			else
				this.webView.loadUrl(getString(R.string.Website800280_webview_content));
		} else {
			pageToLoad = "file:///android_asset/Website800280" + pageToLoad;
			this.webView.loadUrl(pageToLoad);
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept so page callbacks can expand and collapse it as the loading indicator.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.BANNER);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history before leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			// Loads currentUrl rather than calling reload, so after an error has replaced the page
			// with about:blank, refresh returns to the page that failed.
			case R.id.refresh:
				if (this.webView != null) {
					if (this.currentUrl != null) {
						this.webView.loadUrl(this.currentUrl);
					} else
						this.webView.reload();
				}
		}
		return true;
	}

	/**
	 * Pauses the WebView and stops cookie syncing, and clears the resumed flag so no error dialog
	 * is shown while in the background.
	 */
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 matches the permission requests made by the chrome client. Access is
		// granted only if the result array is non-empty and every entry is granted; an empty array
		// counts as denied. The callback is answered without retaining the decision, and the
		// pending fields are cleared so a later result cannot answer it twice.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean permitted = false;
			if (grantResults.length > 0) {
				permitted = true;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						permitted = false;
						break;
					}
				}
			}
			this.geoCallback.invoke(this.geoOrigin, permitted, false);
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	/**
	 * The WebView's history is written into the same bundle that onCreate later passes to
	 * restoreState.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			this.webView.saveState(outState);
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
		setContentView(R.layout.webview_main);
	}

	final class PageChromeClient extends WebChromeClient {
		PageChromeClient() {
		}

		/**
		 * Grants twice the size the page asked for, so an estimated 5 MB gives a 10 MB quota.
		 */
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		/**
		 * Denies at once when geolocation is off and allows at once when both location permissions
		 * are held. Otherwise the callback is parked and the permission is requested, either
		 * directly or, when the system says a rationale should be shown, after a dialog whose OK
		 * button requests it and whose Cancel button or dismissal denies it.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Website800280.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website800280.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					Website800280.this.geoCallback = callback;
					Website800280.this.geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website800280.this, "android.permission.ACCESS_FINE_LOCATION")
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website800280.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Website800280.this, locationPermissions, 1);
					} else {
						String permMessage = Website800280.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website800280.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website800280.this)
								.setMessage(permMessage)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								})
								.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * Last URL routed or loaded; the about:blank branch of handleUrlOverride replays it.
		 */
		String lastUrl = "";

		PageViewClient() {
		}

		/**
		 * Reacts only to a failure of the main page in currentUrl, so failed subresources are
		 * ignored. The page is replaced with about:blank even when no dialog can be shown, and
		 * onPageFinished then clears the history so Back does not return to the failed page.
		 */
		private void showConnectionError(final WebView view, String failUrl) {
			if (currentUrl == null || !currentUrl.equals(failUrl)) {
				return;
			}

			view.loadUrl("about:blank");
			if (!resumed || isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website800280.this);
			alertDialogBuilder.setTitle("No Internet connection");
			alertDialogBuilder.setMessage("Please check your connection and try again.");
			alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry reloads the page held in currentUrl, because onPageStarted never
					// records about:blank.
					if (currentUrl != null) {
						view.loadUrl(currentUrl);
					}
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialogBuilder.create().show();
		}

        /**
         * Records the URI before trying, so a later about:blank can replay it; any exception from
         * building or starting the intent shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent;
                intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

		/**
		 * Returns true when the WebView must not load the URL itself. Branches are tried in order,
		 * so internal URIs win over every scheme test. For example, an https link with
		 * externalRouting off reaches the last branch, is recorded in lastUrl and returns false,
		 * so the WebView loads it.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String url;
			String scheme = uri.getScheme();
			url = uri.toString();
			boolean handled = false;
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openUri(Website800280.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				handled = true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
				// dialer without placing the call.
				uri = UriHelper.decorate(UriUtils.toDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				handled = true;
			} else if (!Website800280.this.externalRouting && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriHelper.decorate(uri, 5432);
				openExternalUri(uri, scheme);
				handled = true;
			} else if ("mailto".equals(scheme)) {
				uri = UriHelper.decorate(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)) {
				uri = UriHelper.decorate(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)) {
				uri = UriHelper.decorate(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)) {
				uri = UriHelper.decorate(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				handled = true;
			} else if (Website800280.this.externalRouting) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						handled = false;
					} else {
						externalUri = UriHelper.toExternalUri(uri);
						externalUrl = externalUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), externalUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = externalUrl;
						handled = true;
					}
				} catch (Exception ex) {
					// Rewriting or opening the URI failed; report it and keep the page
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shorten(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					handled = true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					handled = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
				} else {
					handled = false;
				}
				if (handled) {
					handleUrlOverride(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				handled = true;
			} else {
				lastUrl = url;
			}
			return handled;
		}

		/**
		 * Records the URI, then starts an intent with the given action; if that throws, the
		 * message is shown unless its id is 0, and false is returned.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMsgId) {
			Intent intent;
			lastUrl = uri.toString();
			try {
				intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMsgId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Ends the loading state, hides the indicator and flushes cookies to storage. Clearing
		 * history after about:blank means Back leaves the activity instead of stepping through
		 * earlier pages.
		 */
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (Website800280.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Website800280.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the failed page for Retry and refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			startRefreshing();
		}

		public void onReceivedError(WebView view, int errorCode, String description, final String failUrl) {
			showConnectionError(view, failUrl);
		}

		/**
		 * Newer error callback; the request URL is compared with currentUrl in
		 * showConnectionError, so only main-page failures lead to the dialog.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The crashed WebView is destroyed and the field nulled, and the methods that check
			// for null then do nothing. Returning true reports the crash as handled, so the app
			// process is not killed.
			if (Website800280.this.webView != null) {
				Website800280.this.webView.destroy();
				Website800280.this.webView = null;
			}
			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is recorded and swallowed, returning true so nothing is loaded.
			if (null == url || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrlOverride(view, Uri.parse(url));
			}
		}
	}
}
