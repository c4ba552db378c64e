package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The host's side of a run (a device and its network, not the app), as a @Rule: a server on
 * 127.0.0.1:18642 serving the arrays' network entries (each screen's playlist.m3u and its tones)
 * from {@link #files}; a running AudioService that screens bind; the system's running of started
 * services ({@link #runServices}); screens opened from the home screen, closed after the test
 * (LocalBroadcastManager is one instance for the whole run, so a screen left open would still
 * receive); and a record of the PlaylistManagers' intents and broadcasts.
 */
public class TestHost extends ExternalResource {
    static final String P = "com.mivorio.dev842139.app1070169.";

    /** Server path to body; a test may change it (a missing path answers 404). */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests per server path. */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /** Runs on the server's thread before each reply; a test may hold a reply there. */
    volatile Consumer<String> beforeReply = path -> { };
    /** PlaylistManager intents run, e.g. "Audio622484_PlaylistManager Audio622484.PlaylistManager.action.LOAD". */
    final List<String> managerIntents = new ArrayList<>();
    /** PlaylistManager broadcasts received, e.g. "Audio622485.PlaylistManager.broadcast.ERROR:STALE". */
    final List<String> broadcasts = new ArrayList<>();
    Application app;
    AudioService audio;
    private HttpServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        files.put("/Audio622484/playlist.m3u", m3u("#EXTINF:1,Server chime\nchime_server.wav"));
        files.put("/Audio622484/chime_server.wav", asset("Audio622484/chime_g.wav"));
        files.put("/Audio622485/playlist.m3u", m3u("#EXTINF:1,Server tone one\ntone1.wav\n"
                + "#EXTINF:1,Server tone two\nhttp://127.0.0.1:18642/Audio622485/tone2.wav\n"
                + "#EXTINF:-1,Server radio\n/radio"));
        files.put("/Audio622485/tone1.wav", asset("Audio622485/beep_short.wav"));
        files.put("/Audio622485/tone2.wav", asset("Audio622485/beep_long.wav"));
        files.put("/Audio622488/playlist.m3u", m3u("#EXTINF:1,Server click\nclick_server.wav"));
        files.put("/Audio622488/click_server.wav", asset("Audio622488/click_b.wav"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18642), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            beforeReply.accept(path);
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();

        // A fresh LocalBroadcastManager for this test's application, with a recorder for the managers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : new String[] {"Audio622482", "Audio622484", "Audio622485", "Audio622488"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(P.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @Override
    protected void after() {
        closeScreens();
        server.stop(0);
    }

    /** One screen's manager broadcasts so far, by their last part and STATUS, e.g. "PLAYLIST_NOT_LOADED:STALE". */
    List<String> received(String screen) {
        ShadowLooper.idleMainLooper();
        List<String> own = new ArrayList<>();
        for (String broadcast : broadcasts) {
            if (broadcast.startsWith(screen + ".PlaylistManager.broadcast.")) {
                own.add(broadcast.substring(broadcast.lastIndexOf('.') + 1));
            }
        }
        return own;
    }

    /** Back to the home screen, then a tap on its row with this title; services then run. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(String title) {
        closeScreens();
        runServices();
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = findList(home.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equalsIgnoreCase(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("no screen " + title, intent);
        Class<T> type;
        try {
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        runServices();
        return screen;
    }

    /** Closes the open screens (as Back would) and runs what they start on closing. */
    void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /**
     * Runs each service intent the app started through its real class, as the system would:
     * a PlaylistManager's onHandleIntent, the bound AudioService's onStartCommand; then the main looper.
     */
    void runServices() {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String type = started.getComponent().getClassName();
            if (type.endsWith("_PlaylistManager")) {
                managerIntents.add(type.substring(P.length()) + " " + started.getAction().substring(P.length()));
                Service manager;
                try {
                    manager = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), started).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, started));
            } else if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] m3u(String entries) {
        return ("#EXTM3U\n" + entries + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
