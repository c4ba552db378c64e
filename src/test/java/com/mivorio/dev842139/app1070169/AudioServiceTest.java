/*
 * Robolectric tests that drive the Audio622482 screen against one AudioService instance and check
 * the service state and the player bar together. setUp builds that instance and registers its
 * binder, so the screen's bind reaches it. tapRow, click and finishTrack each end in pump, which
 * hands every AudioService intent the screen started to that instance and drains the main looper.
 * As a result each assertion sees the service after it handled the intent and the screen after the
 * resulting broadcasts. The app, service, controller and screen fields are rebuilt for each test,
 * and closeScreen destroys whichever screen is open at the end.
 */
package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Playback as a user meets it on Audio622482: the screen binds AudioService, rows and buttons send
 * it intents, and its broadcasts drive the player bar. Robolectric records started services, so
 * each started AudioService intent is handed to the bound service's onStartCommand, as the system
 * would. Every sound is 3 s long to the shadow MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Duration the shadow MediaPlayer reports for every data source. The bar's "0:03" total comes
     * from these 3000 ms, and finishTrack idles 100 ms past it so that playback completes.
     */
    private static final int TRACK_MILLIS = 3000;

    private Application app;
    private AudioService service;
    private ActivityController<Audio622482> controller;
    private Audio622482 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay; a delay of 0 lets a source prepare
        // as soon as the looper runs. The provider is set before the screen opens, so every track
        // played in the test gets this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Only this instance ever receives commands: pump forwards started intents to it and the
        // binder below comes from it, so getState and getTitle reflect what the screen did.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registered before openScreen, so a bind made while the screen is being set up is
        // answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        openScreen();
    }

    /** LocalBroadcastManager outlives the test: a screen left open would still receive. */
    @After
    public void closeScreen() {
        // The destroy is skipped when the screen is already destroyed. restartScreen replaces
        // controller, so this acts on the screen opened most recently.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 1 of the list is "Middle tone". Its total of 3000 ms is shown as "0:03", and while
        // playing only the pause button is visible.
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeThenPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Two samples of the current-time view, taken 500 ms apart while paused, must differ,
        // which shows the time blinks during a pause. The samples start 600 ms after the pause.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        int first = view(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(first, view(R.id.time_current).getVisibility());

        // Play resumes the paused row 0 ("Low tone") rather than starting another track, and the
        // time view must be left visible once playing again.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        // From row 0, next goes to 1 and then 2, and prev returns to 1; playback keeps going
        // through each step.
        tapRow(0);
        click(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void repeatCyclesWithToastsAndSurvivesARestart() {
        // Each tap on the repeat indicator advances the mode and shows a toast: current song
        // first, then all songs, then off after the restart. The restart checks that the setting
        // is kept while no screen exists.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        restartScreen();
        tapRow(0);
        // The mode is read once a row has played on the new screen, and it is still the all-songs
        // mode chosen before the restart.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shuffleTogglesWithToastsAndSurvivesARestart() {
        // One tap turns shuffle on. After the restart a second tap turns it off, and the service's
        // mode follows the toasts.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        restartScreen();
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void stopResetsTheBar() {
        tapRow(2);
        // Moves 1.5 s into the 3 s track, so the current time is not zero and its reset to "0:00"
        // is visible.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The stop item is handed straight to onOptionsItemSelected without inflating a menu. pump
        // then delivers the stop intent the screen started.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void soundboardPlaysItsUrlAndPausesWhenAudioBecomesNoisy() {
        // SoundboardService is built on its own and not bound. Its intents go straight to
        // onStartCommand instead of through pump.
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        Intent url = new Intent("com.mivorio.dev842139.app1070169.soundboard.action.URL",
                Uri.parse("http://127.0.0.1:18642/Audio622482/tone_remote.wav"));
        // A URL action with a remote address makes the soundboard stream: the title is the URL
        // itself, and it requests full audio focus.
        soundboard.onStartCommand(url, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlayerState.Playing, soundboard.getState());
        assertEquals("http://127.0.0.1:18642/Audio622482/tone_remote.wav", soundboard.getTitle());
        assertTrue(soundboard.isStreaming());
        AudioManager audioManager = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        // A system-wide noisy broadcast, sent through the application rather than the local
        // broadcast manager, pauses the playing soundboard.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlayerState.Paused, soundboard.getState());
    }

    // Rules: what a finished track leads to under each repeat mode, in list and shuffled order.

    @Test
    public void aFinishedTrackMovesOnAndTheListEndsWithRepeatOff() {
        // With repeat off, each completion moves one row on (Middle, High, Remote). Completing the
        // last row stops playback and clears the title to no_track, so the list has four rows.
        tapRow(1);
        finishTrack();
        assertEquals("High tone", service.getTitle());
        finishTrack();
        assertEquals("Remote tone", service.getTitle());
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWraps() {
        // The mode is set on the playlist field directly before row 3 plays, while it is set later
        // through setRepeatMode; both routes must govern what a completion does.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.ONE_TRACK;
        tapRow(3);
        finishTrack();
        assertEquals("Remote tone", service.getTitle());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        // Repeat-all turns the completion of the last row (3) into a wrap to row 0, "Low tone".
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals("Low tone", service.getTitle());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void shuffleTurnedOnWhilePlayingPlaysEveryTrackOnceBeforeTheListEnds() {
        // Shuffle is switched on mid-track at row 2. The current title plus three completions must
        // give four distinct titles, each row once. The next completion then stops playback,
        // because repeat is off.
        tapRow(2);
        click(R.id.indicator_shuffle);
        java.util.Set<String> heard = new java.util.HashSet<>();
        heard.add(service.getTitle());
        for (int i = 0; i < 3; i++) {
            finishTrack();
            heard.add(service.getTitle());
        }
        assertEquals(4, heard.size());
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void aPlayForAnotherListLoadsItAndPlaysTheTrackOnceLoaded() {
        // A separate service with no list loaded is used, so the play request names a list it
        // doesn't have and carries a PendingIntent that can load it.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio622482_PlaylistManager.createLoadIntent(app, "Audio622482_playlist.json");
        Intent play = new Intent("com.mivorio.dev842139.app1070169.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev842139.app1070169.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_ID", Audio622482.class.getName())
                .putExtra("com.mivorio.dev842139.app1070169.extra.PLAYLIST_LOAD_INTENT",
                        android.app.PendingIntent.getService(app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE));
        // The service can't play yet: it starts the Audio622482 playlist manager and stays
        // stopped. getNextStartedService takes that start from the queue, which pump had emptied
        // during setUp.
        fresh.onStartCommand(play, 0, 1);
        assertEquals(Audio622482_PlaylistManager.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AudioService.PlayerState.Stopped, fresh.getState());

        // Builds the list the manager would produce: same key, same playlist id and the
        // Audio622482 resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio622482/playlist_0";
        builder = builder.withResources(app, R.array.Audio622482_track_files, R.array.Audio622482_track_titles,
                R.array.Audio622482_track_descriptions, R.array.Audio622482_track_types);
        builder.playlistId = Audio622482.class.getName();
        // Handing the loaded list to the static onPlaylistLoaded lets the waiting service play the
        // track it was asked for. After the looper runs, index 2 ("High tone") is playing.
        AudioService.onPlaylistLoaded(builder.build());
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlayerState.Playing, fresh.getState());
        assertEquals("High tone", fresh.getTitle());
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursWhenLong() {
        // A negative time shows as 0:00. 65 999 ms truncates to 65 s, shown as "1:05". 3 601 000
        // ms is 1 h 0 min 1 s, and reaching an hour adds the hours field: "1:00:01".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:00:01", TimeFormatter.format(3_601_000));
    }

    private void openScreen() {
        // setup takes the activity through create, start and resume and makes it visible. pump
        // then delivers any AudioService intent the new screen started.
        controller = Robolectric.buildActivity(Audio622482.class).setup();
        screen = controller.get();
        pump();
    }

    private void restartScreen() {
        // The old screen is torn down completely before a new controller replaces the field.
        controller.pause().stop().destroy();
        openScreen();
    }

    private void tapRow(int position) {
        // A RecyclerView creates view holders only during layout. Measuring and laying it out at
        // 480×800 makes the row at the requested position exist, so
        // findViewHolderForAdapterPosition does not return null.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    private void click(int id) {
        view(id).performClick();
        pump();
    }

    private void finishTrack() {
        // Moving the main looper's clock 100 ms past the track length lets the shadow player
        // report completion. pump then carries out whatever the service started in response.
        ShadowLooper.idleMainLooper(TRACK_MILLIS + 100, TimeUnit.MILLISECONDS);
        pump();
    }

    /** Hands each started AudioService intent to the service and runs the main looper. */
    private void pump() {
        // Posted work runs first, so intents it starts are queued before reading. The loop repeats
        // because handling one intent can start another. Started intents for other components are
        // taken from the queue and dropped, and the same start id 1 is passed every time.
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
