/*
 * Loads the tag metadata of a URL: load opens the URL as a MediaMetadataRetriever data source,
 * passes the retriever to AudioItemMetadata.read and releases it whether reading succeeds or
 * fails.
 */
package com.mivorio.dev842139.app1070169;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its URL) through MediaMetadataRetriever.
 */
public class RemoteTrackInfoTask extends MetadataLoader<String, AudioItemMetadata> {

    public RemoteTrackInfoTask(MetadataLoaderCallback<AudioItemMetadata> callback) {
        super(callback);
    }

    @Override
    protected AudioItemMetadata load(String uri) throws MetadataLoadError {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL goes in with an empty header map; any RuntimeException from opening or
            // reading is turned into the NOT_READABLE error below, with the original exception
            // kept as its cause.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return AudioItemMetadata.read(retriever);
        }
        catch (RuntimeException e) {
            throw new MetadataLoadError(MetadataLoadError.NOT_READABLE, uri, "Unreadable file", e);
        }
        finally {
            // Release failures are swallowed so that they cannot replace the returned metadata or
            // the MetadataLoadError already being thrown.
            try {
                retriever.release();
            }
            catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
