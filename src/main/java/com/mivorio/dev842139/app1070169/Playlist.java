package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A list of audio tracks with a current index, a shuffle mode and a repeat mode.
 *
 * The rows of a screen are the items in list order; getItem, indexOf and the current index
 * always count in that order. Shuffle changes only the play order that previous and advance
 * follow.
 *
 * A list is built from four parallel string arrays (files, titles, descriptions, track types).
 * A track type is "asset", "remote" or "live" (see AudioItem.TrackType); the type "m3u" marks an
 * entry that is itself a playlist file on a web server, which the builder fetches and reads
 * into tracks (see isExpandable).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How a screen's list came about; it is carried with the list and saved with it. */
    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the list moves on: MANUAL is the user's "next", COMPLETED the end of the current track,
     * where ONE_TRACK repeats the track.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The track type of an entry that must be fetched and read into tracks. */
    static final String TYPE_M3U = "m3u";

    /** Items read from resource arrays, by builder key (see PlaylistBuilder.withResources). */
    private static final Map<String, List<AudioItem>> cache = new HashMap<>();

    /** The owner's class name; sent as the PLAYLIST_ID extra. */
    public String id;
    public String title;
    /** The builder key, e.g. "Audio622482/playlist_0"; null for a list built by a manager. */
    public String key;
    /** The assets folder of the list's asset tracks; they open as folder + "/" + uri. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /** The service's player state when this list was handed over. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Descriptive fields the managers carry from one list to the list they expand from it.
    public String artist;
    public String year;
    public String album;
    public String image;
    public String description;
    public String sourceFile;
    public String listUrl;
    public String extra;
    public String subtitle;
    public String category;
    public String author;
    /** The arrays the list was built from (null for a loaded list). */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Play order in SHUFFLE mode: list indexes; null until shuffle() runs. */
    private int[] shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when an entry of the arrays must first be resolved into tracks: its type is "m3u" or
     * its file is an .m3u/.m3u8 list. Such a list is built by the playlist manager's EXPAND.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isListEntry(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isListEntry(String type, String file) {
        if (TYPE_M3U.equalsIgnoreCase(type == null ? "" : type.trim())) {
            return true;
        }
        String path = file == null ? "" : file.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    /** Forgets the items read from resource arrays, so the next build reads them again. */
    static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** A track can be played when it has a uri. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUri();
    }

    /** -1 when the list is empty or nothing is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list selects nothing (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The list index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The list index of the first track with this uri, or -1. */
    public int indexOf(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track; the rows keep their order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, new Random());
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        int[] result = new int[order.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = order.get(i);
        }
        shuffleOrder = result;
    }

    /** The current play order: list order, or the shuffled order in SHUFFLE mode. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end it wraps to the start only with
     * ALL_TRACKS; a track that ended under ONE_TRACK stays current. False when the selection
     * stays where it was because the list ended (or is empty).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /** Moves back in the play order; at the start it wraps to the end only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    /** Same list: the same owner, whatever its tracks or state. Null is never the same. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSameAs(playlist) || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same object. */
    public boolean sameInstanceAs(Playlist other) {
        return this == other;
    }

    /**
     * Builds a list from resource arrays (on the main thread, for lists that need no fetching) or,
     * in a playlist manager, from arrays whose list entries it fetches and reads on the calling
     * worker thread. cancel() may be called from another thread; it also breaks off a running
     * fetch.
     */
    public static class PlaylistBuilder {
        /** Shared by a screen's builders; withResources keeps the items read under this key. */
        public String key;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes Playlist.id. */
        public String playlistId;
        public String title;
        /** When null, the folder is the key's first part, or else the owner class's simple name. */
        public String folder;
        public String artist;
        public String year;
        public String album;
        public String image;
        public String description;
        public String sourceFile;
        public String listUrl;
        public String extra;
        public String subtitle;
        public String category;
        public String author;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private enum BuildState { PENDING, RUNNING, DONE, FAILED }

        private final List<AudioItem> items = new ArrayList<>();
        private volatile BuildState buildState = BuildState.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** Adds the tracks of four resource arrays; the items are read once per key. */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            List<AudioItem> cached = null;
            if (key != null) {
                synchronized (cache) {
                    cached = cache.get(key);
                }
            }
            if (cached != null) {
                items.addAll(cached);
                return this;
            }
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            if (key != null && buildState != BuildState.FAILED && !cancelled) {
                synchronized (cache) {
                    cache.put(key, new ArrayList<>(items));
                }
            }
            return this;
        }

        /**
         * Adds one track per entry; an "m3u" entry is fetched (plain HTTP) and each of its
         * entries becomes a track, relative ones resolved against the list's URL. A failed fetch
         * makes build() return null; a cancel stops at the next entry or breaks off the fetch.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            buildState = BuildState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                String file = files[i];
                String trackTitle = at(titles, i);
                String trackDescription = at(descriptions, i);
                String type = at(types, i);
                if (isListEntry(type, file)) {
                    try {
                        readM3u(file, trackDescription);
                    } catch (IOException e) {
                        if (!cancelled) {
                            e.printStackTrace();
                            buildState = BuildState.FAILED;
                        }
                        break;
                    } catch (RuntimeException e) {
                        // A disconnect from cancel() can surface in the reading thread as a
                        // runtime exception of the HTTP client.
                        if (!cancelled) {
                            throw e;
                        }
                        break;
                    }
                } else {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromName(type);
                    if (trackType == null) {
                        trackType = file.startsWith("http://") || file.startsWith("https://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                    }
                    items.add(new AudioItem(file, trackTitle, trackDescription, trackType));
                }
            }
            return this;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        private void readM3u(String listUrl, String trackDescription) throws IOException {
            URL url = new URL(listUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String entryTitle = null;
                boolean live = false;
                while ((line = reader.readLine()) != null) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#EXTM3U")) {
                        continue;
                    }
                    if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<seconds>,<title>; -1 seconds marks a stream without end.
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        String seconds = (comma >= 0 ? info.substring(0, comma) : info).trim();
                        live = seconds.startsWith("-");
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                        continue;
                    }
                    if (line.startsWith("#")) {
                        continue;
                    }
                    String uri = new URL(url, line).toString();
                    if (entryTitle == null || entryTitle.isEmpty()) {
                        entryTitle = line.substring(line.lastIndexOf('/') + 1);
                    }
                    items.add(new AudioItem(uri, entryTitle, trackDescription, live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE));
                    entryTitle = null;
                    live = false;
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** Null when the build failed or was cancelled. */
        public Playlist build() {
            if (cancelled || buildState == BuildState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.title = title;
            playlist.key = key;
            playlist.folder = folder != null ? folder : defaultFolder(key, playlistId);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.artist = artist;
            playlist.year = year;
            playlist.album = album;
            playlist.image = image;
            playlist.description = description;
            playlist.sourceFile = sourceFile;
            playlist.listUrl = listUrl;
            playlist.extra = extra;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.author = author;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            buildState = BuildState.DONE;
            return playlist;
        }

        /** "Audio622482/playlist_0" gives "Audio622482"; so does the owner "….Audio622482". */
        private static String defaultFolder(String key, String ownerClass) {
            if (key != null && key.indexOf('/') > 0) {
                return key.substring(0, key.indexOf('/'));
            }
            if (ownerClass != null) {
                return ownerClass.substring(ownerClass.lastIndexOf('.') + 1);
            }
            return null;
        }

        /** Safe from any thread: stops the work and breaks off a running fetch. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, not yet adding tracks. */
        public boolean isPending() {
            return buildState == BuildState.PENDING && !cancelled;
        }

        /** Adding tracks (fetching) and not yet built. */
        public boolean isRunning() {
            return buildState == BuildState.RUNNING && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory, with the time it
     * was saved. A manager may set state to CANCELLED from another thread; a running load then
     * stops and its result is dropped.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; a cancel returns early with nothing read.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoadState.RUNNING);
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = object.getLong("timestamp");
                object.getJSONArray("tracks");
                json = object;
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("not a playlist file: " + fileName, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist file loaded");
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(track.getString("type"));
                    if (type == null) {
                        throw new IOException("unknown track type " + track.getString("type"));
                    }
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", ""), track.optString("description", ""), type);
                    item.artist = opt(track, "artist");
                    item.album = opt(track, "album");
                    item.year = opt(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = opt(json, "id");
                result.title = opt(json, "title");
                result.key = opt(json, "key");
                result.folder = opt(json, "folder");
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.artist = opt(json, "artist");
                result.year = opt(json, "year");
                result.album = opt(json, "album");
                result.image = opt(json, "image");
                result.description = opt(json, "description");
                result.sourceFile = opt(json, "sourceFile");
                result.listUrl = opt(json, "listUrl");
                result.extra = opt(json, "extra");
                result.subtitle = opt(json, "subtitle");
                result.category = opt(json, "category");
                result.author = opt(json, "author");
                if (json.has("currentIndex")) {
                    result.setCurrentIndex(json.getInt("currentIndex"));
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            setState(LoadState.RUNNING);
            try {
                JSONObject object = new JSONObject();
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("key", playlist.key);
                object.put("folder", playlist.folder);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.currentIndex);
                object.put("artist", playlist.artist);
                object.put("year", playlist.year);
                object.put("album", playlist.album);
                object.put("image", playlist.image);
                object.put("description", playlist.description);
                object.put("sourceFile", playlist.sourceFile);
                object.put("listUrl", playlist.listUrl);
                object.put("extra", playlist.extra);
                object.put("subtitle", playlist.subtitle);
                object.put("category", playlist.category);
                object.put("author", playlist.author);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.trackType.typeName);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                object.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("cannot write playlist", e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        private static String opt(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name, null);
        }

        /** Never replaces CANCELLED, which another thread may have set. */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Made, not yet reading or writing. */
        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /** Reading or writing a file. */
        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
