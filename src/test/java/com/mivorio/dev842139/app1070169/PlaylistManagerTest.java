/*
 * Runs the playlist managers' intent handling directly and checks the broadcasts, the saved files
 * and the current playlist each job leaves behind, then tests Playlist and AudioItem rules alone.
 * The TestHost rule supplies the application, serves the M3U and its tones, counts requests per
 * path and records broadcasts, so a test can tell a load from the saved file apart from a fresh
 * fetch. Each manager() call builds a new service instance. Jobs therefore share state only
 * through the static current playlist, cleared in setUp, and the files directory. The later tests
 * open Audio622485 from the home screen and compare its rows after each load, expand or refresh.
 */
package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs through their real code (Audio622485's expandable list, whose M3U
 * entry is http://127.0.0.1:18642/Audio622485/playlist.m3u, served by TestHost), then Playlist rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every action and extra name used below.
     */
    private static final String P = "com.mivorio.dev842139.app1070169.";
    /**
     * Action prefix of the Audio622485 manager; intent appends the action's last part.
     */
    private static final String PM85 = P + "Audio622485.PlaylistManager.";
    /**
     * Prefix of the extras read by every playlist manager.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * File the Audio622485 manager saves to after expanding and loads from later.
     */
    private static final String FILE = "Audio622485_playlist.json";
    /**
     * Path of the M3U in host.files and the key for its count in host.requests.
     */
    private static final String M3U = "/Audio622485/playlist.m3u";

    /** Serves the M3U and its tones on 127.0.0.1:18642, runs started services, records broadcasts. */
    @Rule
    public final TestHost host = new TestHost();
    private Context context;

    @Before
    public void setUp() {
        context = host.app;
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio622485_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio622485_PlaylistManager manager() {
        return Robolectric.buildService(Audio622485_PlaylistManager.class).create().get();
    }

    private Intent intent(String action) {
        // The intent names the manager class, so TestHost or a direct call can route it.
        return new Intent(PM85 + "action." + action, null, context, Audio622485_PlaylistManager.class);
    }

    private Intent load(String fileName, long maxAge) {
        // The age limit is in milliseconds; 86 400 000 is one day. A limit of 0 accepts a file of
        // any age, as the stale-file test shows.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The intent Audio622485.expandPlaylist sends, after publishing its shell playlist. */
    private Intent expand() {
        // The shell carries only the key and the playlist id. Expansion fills it with the tracks,
        // so it must be published before the EXPAND intent is handled.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio622485/playlist_2";
        builder.playlistId = P + "Audio622485";
        Audio622485_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays describe the base list. Saving after expanding is what adds
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio622485_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio622485_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio622485_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio622485_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Delivers the local broadcasts and returns Audio622485's by last part and STATUS, e.g. "ERROR:STALE". */
    private List<String> received() {
        return host.received("Audio622485");
    }

    private void writeFile(String name, String text) throws Exception {
        // The file goes into the app's files directory, where the managers look up a file name.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String savedJson(long timestamp) {
        // The timestamp decides staleness against the load's age limit. One asset track and one
        // live track test that track types are read back.
        return "{\"timestamp\":" + timestamp + ",\"id\":\"x.Audio622488\",\"folder\":\"Audio622488\",\"tracks\":["
                + "{\"uri\":\"click_a.wav\",\"title\":\"Click A\",\"type\":\"asset\"},"
                + "{\"uri\":\"http://127.0.0.1:18642/live\",\"title\":\"Radio\",\"type\":\"live\"}]}";
    }

    @Test
    public void loadReadsSavedFile() throws Exception {
        // One second old against a one-day limit, so the file loads and the status is FRESH.
        writeFile("Audio622488_playlist.json", savedJson(System.currentTimeMillis() - 1000));
        Audio622488_PlaylistManager pm = Robolectric.buildService(Audio622488_PlaylistManager.class).create().get();
        pm.onHandleIntent(Audio622488_PlaylistManager.createLoadIntent(context, "Audio622488_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), host.received("Audio622488"));
        Playlist loaded = Audio622488_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("Audio622488", loaded.folder);
        assertTrue(loaded.getItem(1).trackType.isLive());
        assertEquals(PlaylistStatus.FRESH, Audio622488_PlaylistManager.getStatus(pm));
    }

    @Test
    public void expandFetchesM3uThenSavesAndLoadsWithoutFetching() {
        Audio622485_PlaylistManager pm = manager();
        // Runs on the test thread, so the fetch, the expansion and the save are done when the call
        // returns. The six rows are one asset, two server tones (remote, not live), a live radio
        // entry, "Long beep" and a live stream.
        pm.onHandleIntent(expand());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = Audio622485_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, expanded.size());
        assertEquals("Audio622485", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Server tone one", expanded.getItem(1).title);
        assertEquals("http://127.0.0.1:18642/Audio622485/tone1.wav", expanded.getUri(1));
        assertTrue(expanded.getItem(2).isRemote() && !expanded.getItem(2).trackType.isLive());
        assertEquals("http://127.0.0.1:18642/radio", expanded.getUri(3));
        assertTrue(expanded.getItem(3).trackType.isLive());
        assertEquals("Long beep", expanded.getItem(4).title);
        assertTrue(new File(context.getFilesDir(), FILE).exists());

        // Clearing broadcasts and the current playlist means the next result can only come from
        // the saved file. The unchanged request count of 1 proves the M3U was not fetched again.
        host.broadcasts.clear();
        Audio622485_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(load(FILE, 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        Playlist loaded = Audio622485_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(1, requests());
    }

    @Test
    public void expandedListIsPlayedByTheAudioServiceWaitingForIt() {
        // The audio service is asked to play index 1 of the Audio622485 list before that list
        // exists. Its load PendingIntent has age limit 0.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio622485")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 1,
                        load(FILE, 0L), android.app.PendingIntent.FLAG_IMMUTABLE));
        host.audio.onStartCommand(play, 0, 1);
        // Saving is switched off, so PLAYLIST_EXPANDED alone must be enough for the waiting
        // service to start "Server tone one".
        manager().onHandleIntent(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
        assertEquals(List.of("PLAYLIST_EXPANDED"), received());
        assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
        assertEquals("Server tone one", host.audio.getTitle());
    }

    @Test
    public void expandedListKeepsTheBaseListsDescription() throws Exception {
        // The shell for Audio622484 carries a description. Expansion must keep it, both in the
        // current playlist and in the saved JSON.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio622484/playlist_1";
        builder.playlistId = P + "Audio622484";
        builder.description = "Chimes by the water";
        Audio622484_PlaylistManager.setCurrentPlaylist(builder.build());
        Robolectric.buildService(Audio622484_PlaylistManager.class).create().get().onHandleIntent(
                new Intent(P + "Audio622484.PlaylistManager.action.EXPAND", null, context, Audio622484_PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio622484_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio622484_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio622484_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio622484_track_types)
                        .putExtra(EXTRA + "FILENAME", "Audio622484_playlist.json")
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.received("Audio622484"));
        assertEquals("Chimes by the water", Audio622484_PlaylistManager.getCurrentPlaylist().description);
        // The saved file is read as text and searched for the exact JSON field.
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "Audio622484_playlist.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"description\":\"Chimes by the water\""));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // Two days old against a one-day limit gives STALE. A missing name gives NOT_FOUND. Text
        // that is not a playlist gives ERROR_LOADING even with no age limit. Each call is
        // synchronous, so the broadcasts arrive in this order.
        writeFile(FILE, savedJson(System.currentTimeMillis() - 2 * 86400000L));
        manager().onHandleIntent(load(FILE, 86400000L));
        manager().onHandleIntent(load("missing.json", 86400000L));
        writeFile("broken.json", "not a playlist");
        manager().onHandleIntent(load("broken.json", 0L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), received());
        // Max age 0 (the service's reload) takes the old file.
        host.broadcasts.clear();
        manager().onHandleIntent(load(FILE, 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
    }

    @Test
    public void loadWithEmptyFileNameEndsInError() {
        Audio622482_PlaylistManager pm = Robolectric.buildService(Audio622482_PlaylistManager.class).create().get();
        // A load with an empty file name ends in an ERROR broadcast with status ERROR_LOADING, not
        // a NOT_LOADED one.
        pm.onHandleIntent(Audio622482_PlaylistManager.createLoadIntent(context, ""));
        assertEquals(List.of("ERROR:ERROR_LOADING"), host.received("Audio622482"));
    }

    @Test
    public void cancelDuringExpansionEndsInCancelledExpanding() throws Exception {
        // The expand runs on a worker thread while the host holds its M3U reply. requested
        // confirms the fetch is in flight before CANCEL is sent from the test thread, and release
        // later frees the host's reply thread.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        host.beforeReply = path -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the host thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        };
        Audio622485_PlaylistManager pm = manager();
        Intent expand = expand();
        Thread worker = new Thread(() -> pm.onHandleIntent(expand));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        pm.onStartCommand(intent("CANCEL"), 0, 2);
        worker.join(10000);
        // Counted down after the join, so the worker gets up to 10 s to end on the cancel alone.
        // The cancelled job must broadcast only CANCELLED_EXPANDING and write no file.
        release.countDown();
        assertFalse(worker.isAlive());
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio622485_PlaylistManager.getStatus(pm));
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void failedFetchEndsInErrorExpanding() {
        // Without the M3U on the host the fetch fails, and the job ends in ERROR_EXPANDING with no
        // save.
        host.files.remove(M3U);
        manager().onHandleIntent(expand());
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), received());
    }

    // From the app's start: the home screen opens Audio622485, the bound AudioService and
    // Audio622485_PlaylistManager handle every intent the screen starts, broadcasts then arrive.

    private static final List<String> EXPANDED_ROWS = List.of("Short beep", "Server tone one",
            "Server tone two", "Server radio", "Long beep", "Live stream");

    private int requests() {
        // Number of M3U fetches the host has served, 0 before the first.
        return host.requests.getOrDefault(M3U, 0);
    }

    private ActivityController<Audio622485> openFromHome() {
        // host.open starts at the home screen and opens the entry with this title. The screen must
        // carry the same title.
        ActivityController<Audio622485> screen = host.open("Chimes");
        assertEquals("Chimes", screen.get().getTitle().toString());
        return screen;
    }

    private static List<String> rowTitles(Audio622485 screen) {
        // A 2000 px high layout makes all six rows get view holders, so each position can be read.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void screenExpandsWhenNoFileLoadsTheSavedOneNextTimeAndRefreshExpandsAgain() {
        // First open: no saved file gives NOT_FOUND, then one fetch, the expansion and a save.
        // Closing the screen and running pending services settles everything before the second
        // open.
        ActivityController<Audio622485> first = openFromHome();
        assertEquals(EXPANDED_ROWS, rowTitles(first.get()));
        assertEquals(1, requests());
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        host.closeScreens();
        host.runServices();

        host.broadcasts.clear();
        // Second open: the saved file loads first, and the request count stays at 1.
        ActivityController<Audio622485> second = openFromHome();
        assertEquals(EXPANDED_ROWS, rowTitles(second.get()));
        assertEquals("PLAYLIST_LOADED", received().get(0));
        assertEquals(1, requests());

        // Refresh is taken from the screen's inflated options menu. It expands again, raising the
        // fetch count to 2 while the rows stay the same.
        second.get().onOptionsItemSelected(shadowOf(second.get()).getOptionsMenu().findItem(R.id.refresh));
        host.runServices();
        assertEquals(2, requests());
        assertTrue(received().contains("PLAYLIST_EXPANDED"));
        assertEquals(EXPANDED_ROWS, rowTitles(second.get()));
    }

    @Test
    public void screenExpandsWhenTheSavedFileIsStale() throws Exception {
        // A two-day-old file is rejected as STALE and the list is fetched. The file is then
        // overwritten with the expanded tracks, so it contains "Server tone one".
        writeFile(FILE, savedJson(System.currentTimeMillis() - 2 * 86400000L));
        ActivityController<Audio622485> screen = openFromHome();
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received().get(0));
        assertEquals(1, requests());
        assertEquals(EXPANDED_ROWS, rowTitles(screen.get()));
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Server tone one"));
    }

    private static Playlist threeTracks() {
        // Three asset tracks with empty descriptions, built without resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner.Audio622484", "Chimes");
        return builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        // From the last of three tracks, a manual advance with repeat off returns false and keeps
        // index 2. ONE_TRACK keeps 2 on completion, ALL_TRACKS wraps 2 → 0, and previous wraps 0 →
        // 2. With repeat off, previous at 0 returns false and stays.
        Playlist list = threeTracks();
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleChangesPlayOrderOnlyAndStartsWithCurrentTrack() {
        // Shuffling from index 1 must start the play order at that track; the visited set is
        // seeded with it. Two advances then cover 0, 1 and 2, and a third returns false. getItem
        // still follows list order, so only the play order changed.
        Playlist list = threeTracks();
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        visited.add(list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        visited.add(list.getCurrentIndex());
        assertEquals(Set.of(0, 1, 2), visited);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("A", list.getItem(0).title);
        assertEquals("C", list.getItem(2).title);
    }

    @Test
    public void lookupsAndSameness() {
        // indexOf finds an item or a URI and gives -1 for an unknown URI or an empty item.
        // Out-of-range getItem gives null. setCurrentIndex(7) on three tracks leaves index -1 and
        // no current item. Two lists built alike are the same and match, but are not one instance.
        Playlist list = threeTracks();
        assertEquals(2, list.indexOf(list.getItem(2)));
        assertEquals(1, list.indexOf("b.wav"));
        assertEquals(-1, list.indexOf("z.wav"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertNull(list.getItem(-1));
        assertNull(list.getItem(3));
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        Playlist other = threeTracks();
        assertTrue(list.isSameAs(other) && list.matches(other) && !list.sameInstanceAs(other));
        assertFalse(list.isSameAs(null));
        assertFalse(AudioItem.areSameTrack(null, list.getItem(0)));
        assertFalse(list.getItem(0).isSameTrack(AudioItem.empty()));
    }

    @Test
    public void onlyListsWithAnM3uEntryAreExpandable() {
        // Only a list whose arrays include an M3U entry is expandable: Audio622485 is, Audio622482
        // is not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio622485_track_types, R.array.Audio622485_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio622482_track_types, R.array.Audio622482_track_files));
    }

    @Test
    public void audioItemSurvivesParcel() {
        // The artist is set after building, so the copy must carry a field not set by the builder.
        // The data position is rewound to 0 before reading, since writing leaves it at the end.
        AudioItem item = threeTracks().getItem(1);
        item.artist = "Tester";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertNotNull(copy);
        assertTrue(copy.isSameTrack(item));
        assertEquals("Tester", copy.artist);
        assertEquals("B", copy.title);
    }
}
