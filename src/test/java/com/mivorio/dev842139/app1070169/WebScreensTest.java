/*
 * Robolectric runs each of the two web screen activities through the same checks, using one
 * parameter row per screen. Each test calls open first, which builds the activity and captures its
 * WebView and that view's WebViewClient. The test then drives the client's callbacks directly and
 * reads the results back through shadows: started intents, toasts, dialogs and loaded URLs. The
 * asset helper builds expected file URLs, and nextStarted consumes started intents one at a time.
 */
package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The two web screens, each run through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * The intent extra naming the page a screen should load; open adds it only when a page is
     * given.
     */
    private static final String PAGE_EXTRA = "com.mivorio.dev842139.app1070169.NAVIGATION_PAGE";

    /**
     * The "{0}" pattern labels each run with the row's first element; each row pairs an asset
     * folder name with the activity class to build.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Website800280", Website800280.class},
                {"Facebook70281", Facebook70281.class}});
    }

    private final String name;
    private final Class<? extends MivorioActivity> type;
    /**
     * Set by open and rebuilt in appLinkOpensTheScreenItNames, so every test must call open before
     * touching these three fields.
     */
    private MivorioActivity screen;
    private WebView webView;
    private WebViewClient client;

    public WebScreensTest(String name, Class<? extends MivorioActivity> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * setup() takes the activity through its start-up lifecycle before the view and client are
     * read.
     */
    private void open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (page != null) {
            intent.putExtra(PAGE_EXTRA, page);
        }
        screen = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the main looper runs work the screen posted during start-up, so the first page
        // load is recorded before any test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private String asset(String file) throws Exception {
        screen.getAssets().open(name + "/" + file).close();
        return "file:///android_asset/" + name + "/" + file;
    }

    /**
     * Each call removes one intent from the shadow's queue and returns null once none is left, so
     * tests call it once per expected start.
     */
    private Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void loadsItsStartUrl() throws Exception {
        open(null);
        assertEquals(asset("index.html"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageExtraLoadsThatAssetPage() throws Exception {
        // The extra starts with a slash and resolves under the screen's own asset folder.
        open("/page.html");
        assertEquals(asset("page.html"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void telLinkStartsTheDialer() {
        open(null);
        // A true result means the screen handled the URL itself and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
    }

    @Test
    public void viewLinksStartActionViewOrToastWhenNoAppTakesThem() {
        open(null);
        // urls and toasts are matched by index: each URL's failure toast sits at the same
        // position.
        String[] urls = {"mailto:info@example.com", "geo:0,0?q=Main+Street", "market://details?id=x", "vnd.youtube:abc"};
        int[] toasts = {R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
                R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url};
        for (String url : urls) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // From here on an intent that no installed app resolves fails to start.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int i = 0; i < urls.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(webView, urls[i]));
            // A start that fails the activity check leaves nothing in the queue, so the screen's
            // fallback shows the toast checked on the next line.
            assertNull(nextStarted());
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void smsLinkStartsItsIntent() {
        open(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:555-0100"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-0100", sms.getDataString());
    }

    @Test
    public void appLinkOpensTheScreenItNames() throws Exception {
        open(null);
        // The link's host is the screen's name, so each run targets its own activity class.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://" + name + "/page.html"));
        Intent started = nextStarted();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building a new activity from the started intent shows that the path after the host
        // reaches that screen and loads page.html.
        screen = Robolectric.buildActivity(type, started).setup().get();
        webView = screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        assertEquals(asset("page.html"), shadowOf(webView).getLastLoadedUrl());

        // A host that names no screen starts nothing and produces a toast with failed_to_open_url,
        // formatted with the full link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertNull(nextStarted());
        assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageReplaysTheLastLink() {
        open(null);
        client.shouldOverrideUrlLoading(webView, "tel:555-0100");
        nextStarted();
        // Loading about:blank after a handled link replays that link, so a second dial intent is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        String page = "http://127.0.0.1:1/page.html";
        // An http page returns false, leaving the WebView to load it; the next about:blank then
        // reloads that page through loadUrl.
        assertFalse(client.shouldOverrideUrlLoading(webView, page));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void mainPageErrorBlanksItAndRetryLoadsItAgain() throws Exception {
        open(null);
        String page = asset("index.html");
        client.onPageStarted(webView, page, null);
        // The error's URL differs from the started page, so the page stays loaded and no dialog
        // appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", page + "#image");
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the started page itself replaces it with about:blank and shows the
        // connection dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());
        // Idling after the click runs any work the button posted before the reload is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingAndReloadsTheCurrentPage() throws Exception {
        open(null);
        String page = asset("page.html");
        // refreshItem is private to the screen, so it is read by reflection.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
        client.onPageStarted(webView, page, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, page);
        assertFalse(refresh.isActionViewExpanded());

        // Loading about:blank first shows that refresh reloads the page recorded by onPageStarted
        // rather than whatever the view shows now.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() throws Exception {
        open(null);
        // The pages the view has shown, as WebView records them.
        shadowOf(webView).pushEntryToHistory(asset("index.html"));
        shadowOf(webView).pushEntryToHistory(asset("page.html"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history to go back to, onKeyDown consumes Back and calls goBack once.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(asset("index.html"), webView.getUrl());

        // A blank page wipes the history, so Back then leaves the page alone.
        shadowOf(webView).pushEntryToHistory(asset("page.html"));
        // Finishing on about:blank clears the history, as canGoBack confirms.
        client.onPageFinished(webView, "about:blank");
        assertFalse(webView.canGoBack());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The count stays at 1, so the second Back did not call goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // A lost renderer releases the view; Back then reaches the activity.
        client.onRenderProcessGone(webView, null);
        // This step has no assertion; it passes as long as handling Back after the renderer loss
        // throws nothing.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    }

    @Test
    public void downloadIsHandedToActionView() {
        open(null);
        // The arguments are the URL, user agent, content disposition, MIME type and content
        // length.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:1/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 10);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:1/report.pdf", view.getDataString());
        // The download's MIME type is carried as the intent's type, so apps can be matched by
        // content type.
        assertEquals("application/pdf", view.getType());
    }
}
