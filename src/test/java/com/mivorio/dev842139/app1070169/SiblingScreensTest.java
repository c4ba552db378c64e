package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 7 from the app's start: Audio622484 (home row 1) and Audio622488 (home row 3) open from the
 * home screen; every service intent they start runs through the real service class (the bound
 * AudioService, their own PlaylistManager), then the main looper delivers the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SiblingScreensTest {
    private static final String P = "com.mivorio.dev842139.app1070169.";

    private Application app;
    private AudioService audio;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is a process singleton: screens earlier tests left open must not hear these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        closeAll(); // LocalBroadcastManager outlives the test: screens left open would still receive.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    private void closeAll() {
        for (ActivityController<? extends Activity> screen : opened) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void bothOpenFromHomeWithTheirOwnTitleAndRowsAndPlayATappedRow() {
        Activity nature = open(1, "Nature", Audio622484.class);
        assertEquals(List.of("Chime C", "Chime E", "Chime G"), texts(nature, R.id.row_title));
        assertEquals("659 Hz, 0.3 s", texts(nature, R.id.row_description).get(1));
        tap(nature, 1);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Chime E", ((TextView) nature.findViewById(R.id.track_title)).getText().toString());

        Activity radio = open(3, "Radio", Audio622488.class);
        assertEquals(List.of("Click A", "Click B", "Live stream"), texts(radio, R.id.row_title));
        assertEquals("1200 Hz, 0.3 s", texts(radio, R.id.row_description).get(1));
        tap(radio, 1);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Click B", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOnAnAssetRowShowsItsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        assertTrackInfo(open(1, "Nature", Audio622484.class), "Chime C");
        assertTrackInfo(open(3, "Radio", Audio622488.class), "Click A");
    }

    @Test
    public void theirOwnPlaylistManagerExpandsAndSavesTheirList() throws Exception {
        // Their lists have no M3U entry, so neither screen offers Refresh in its menu; the screen's
        // Refresh handler is what starts its manager (EXPAND, then SAVE after expanding).
        assertOwnManager(open(1, "Nature", Audio622484.class), "Audio622484", "chime_c.wav");
        assertOwnManager(open(3, "Radio", Audio622488.class), "Audio622488", "click_a.wav");
    }

    private void assertOwnManager(Activity screen, String name, String firstFile) throws Exception {
        managerActions.clear();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runStartedServices();
        assertEquals(List.of(P + name + "_PlaylistManager:" + P + name + ".PlaylistManager.action.EXPAND"), managerActions);
        Playlist managers = name.equals("Audio622484")
                ? Audio622484_PlaylistManager.getCurrentPlaylist() : Audio622488_PlaylistManager.getCurrentPlaylist();
        // The screen took the manager's list from the manager's own PLAYLIST_EXPANDED broadcast.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertSame(managers.getItem(0), ((AudioListAdapter) list.getAdapter()).getItem(0));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), name + "_playlist.json").toPath()));
        assertTrue(saved, saved.contains(firstFile));
        assertEquals(PlaylistStatus.SAVED, name.equals("Audio622484")
                ? Audio622484_PlaylistManager.getStatus(app) : Audio622488_PlaylistManager.getStatus(app));
    }

    private void assertTrackInfo(Activity screen, String title) {
        assertTrue(row(screen, 0).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        int index = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Track info".equals(entries.getAdapter().getItem(i).toString())) {
                index = i;
            }
        }
        assertTrue("no Track info entry", index >= 0);
        shadowOf(menu).clickOnItem(index);
        long end = System.currentTimeMillis() + 10000;
        View info = null;
        while (info == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing()) {
                info = latest.findViewById(R.id.title_text);
            }
        }
        assertNotNull("no track info dialog", info);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    private Activity open(int position, String title, Class<? extends Activity> type) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        closeAll(); // back to the home screen first
        runStartedServices();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        runStartedServices();
        assertEquals(title, screen.get().getTitle().toString());
        return screen.get();
    }

    /** Runs each started service intent through its service, as the system would. */
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String type = started.getComponent().getClassName();
            if (type.endsWith("_PlaylistManager")) {
                managerActions.add(type + ":" + started.getAction());
            }
            if (type.equals(Audio622484_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio622484_PlaylistManager.class, started).create().get().onHandleIntent(started);
            } else if (type.equals(Audio622488_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio622488_PlaylistManager.class, started).create().get().onHandleIntent(started);
            } else if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void tap(Activity screen, int position) {
        row(screen, position).performClick();
        runStartedServices();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(screen, i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
