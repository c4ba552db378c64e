/*
 * Opens the Nature and Radio screens through TestHost, the same way the home screen does, and
 * checks the PlaylistManager intents and broadcasts, the server's request counts, the list rows,
 * the saved JSON file and playback. It also checks the Track info dialog reached from a row's
 * context menu, including after a restart while a lookup is still pending. TestHost records
 * intents and broadcasts for each test. DataSource and ShadowMediaMetadataRetriever hold static
 * state, so tearDown clears it.
 */
package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * From the app's start: Audio622484 ("Nature") and Audio622488 ("Radio") open from the home
 * screen while TestHost serves their playlist.m3u and runs what they start; their own
 * PlaylistManager loads, expands and saves their list; a tapped row plays; Track info shows tags.
 */
@RunWith(RobolectricTestRunner.class)
public class SiblingScreensTest {
    @Rule
    public final TestHost host = new TestHost();

    @After
    public void tearDown() {
        // trackInfoOnAnAssetRowShowsItsTags installs a file-descriptor transform and metadata;
        // without these resets they would carry over into later tests.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void natureIsRunByItsOwnManagerAndPlaysATappedRow() throws Exception {
        // The last row title is the #EXTINF title from TestHost's M3U for this screen, so it
        // exists only after EXPAND.
        assertOwnManagerAndPlayback("Nature", "Audio622484", List.of("Chime C", "Chime E", "Chime G", "Server chime"),
                Audio622484_PlaylistManager::getCurrentPlaylist, Audio622484_PlaylistManager::getStatus);
    }

    @Test
    public void radioIsRunByItsOwnManagerAndPlaysATappedRow() throws Exception {
        assertOwnManagerAndPlayback("Radio", "Audio622488", List.of("Click A", "Click B", "Live stream", "Server click"),
                Audio622488_PlaylistManager::getCurrentPlaylist, Audio622488_PlaylistManager::getStatus);
    }

    @Test
    public void trackInfoOnAnAssetRowShowsItsTags() {
        // Every file-descriptor data source is keyed as "asset", so the metadata added under that
        // key answers for any asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        assertTrackInfo(host.open("Nature").get(), "Chime C");
        assertTrackInfo(host.open("Radio").get(), "Click A");
    }

    @Test
    public void restartWhileAnAssetLookupIsPendingOpensTheInfoWithoutTheList() {
        // The lookup is still running at the restart, and the new screen has no list until its manager answers.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Activity> screen = host.open("Nature");
        chooseTrackInfo(screen.get());
        // recreate() destroys this activity and builds a new instance, so screen.get() returns the
        // new screen from here on.
        screen.recreate();
        // A device prepares the saved wait dialog again; Robolectric keeps showDialog's dialogs
        // itself and restores none, so the step is taken here as the system would.
        screen.get().showDialog(3);
        ShadowLooper.idleMainLooper();
        // The new screen shows the metadata_no_advanced toast and still opens the dialog with the
        // first row's title.
        assertEquals(screen.get().getString(R.string.metadata_no_advanced), ShadowToast.getTextOfLatestToast());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    private void assertOwnManagerAndPlayback(String title, String name, List<String> rows,
            Supplier<Playlist> managers, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        // The server path whose request count shows how many times EXPAND fetched the list.
        String m3u = "/" + name + "/playlist.m3u";
        File saved = new File(host.app.getFilesDir(), name + "_playlist.json");

        // First open: no saved file, so LOAD ends in NOT_FOUND, then EXPAND fetches the M3U and saves.
        Activity screen = host.open(title).get();
        assertEquals(title, screen.getTitle().toString());
        // The order matters: runServices appends each manager intent as it runs it.
        assertEquals(intents(name, "LOAD", "EXPAND"), host.managerIntents);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.received(name));
        assertEquals(1, (int) host.requests.get(m3u));
        assertEquals(rows, texts(screen, R.id.row_title));
        assertEquals("From the playlist on the local server", texts(screen, R.id.row_description).get(3));
        // The rows are the manager's list, and its JSON file holds the server's entry.
        assertSame(managers.get().getItem(3), ((AudioListAdapter) list(screen).getAdapter()).getItem(3));
        String json = new String(Files.readAllBytes(saved.toPath()));
        // The match depends on the exact key order and the absence of spaces in the saved JSON.
        assertTrue(json, json.contains("\"title\":\"" + rows.get(3) + "\",\"description\":\"From the playlist on the local server\",\"type\":\"remote\""));

        // Second open (Back, then its row again): closing saves, LOAD reads the file, nothing is fetched.
        host.managerIntents.clear();
        host.broadcasts.clear();
        screen = host.open(title).get();
        // open() first closes the previous screen and runs its services, so that screen's SAVE
        // comes before the new screen's LOAD.
        assertEquals(intents(name, "SAVE", "LOAD", "SAVE"), host.managerIntents);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), host.received(name));
        // Still one request: the second open reads the saved file, not the server.
        assertEquals(1, (int) host.requests.get(m3u));
        assertEquals(rows, texts(screen, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // A tapped row plays through AudioService, and the player bar shows its title.
        row(screen, 1).performClick();
        // The click only starts an AudioService intent; runServices passes it to the bound
        // service's onStartCommand.
        host.runServices();
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals(rows.get(1), host.audio.getTitle());
        assertEquals(rows.get(1), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Builds the strings in the form runServices records them, e.g. intents("Audio622488", "LOAD")
     * gives "Audio622488_PlaylistManager Audio622488.PlaylistManager.action.LOAD".
     */
    private static List<String> intents(String name, String... actions) {
        List<String> intents = new ArrayList<>();
        for (String action : actions) {
            intents.add(name + "_PlaylistManager " + name + ".PlaylistManager.action." + action);
        }
        return intents;
    }

    private void assertTrackInfo(Activity screen, String title) {
        chooseTrackInfo(screen);
        // Idles the main looper until a showing dialog has title_text, for up to ten seconds of
        // wall-clock time; if none appears, info stays null and the next assert fails.
        long end = System.currentTimeMillis() + 10000;
        View info = null;
        while (info == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            // The context menu may still be the latest dialog; it has no title_text, so the loop
            // goes on.
            if (latest != null && latest.isShowing()) {
                info = latest.findViewById(R.id.title_text);
            }
        }
        assertNotNull("no track info dialog", info);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    /** Long-presses the first row and picks Track info from its context menu. */
    private static void chooseTrackInfo(Activity screen) {
        assertTrue(row(screen, 0).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        // index stays -1 when no entry matches, and the last matching entry wins.
        int index = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Track info".equals(entries.getAdapter().getItem(i).toString())) {
                index = i;
            }
        }
        assertTrue("no Track info entry", index >= 0);
        shadowOf(menu).clickOnItem(index);
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView binds rows only after measure and layout. The exact 480x1200 size makes
        // room for the rows this test reads, and each call lays the list out again.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1200);
        return list;
    }

    private static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // reading .itemView from it would throw.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        // Calls list() and row() once per row, so each read lays the list out again.
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(screen, i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
