/*
 * Turns an asset's file descriptor into AudioItemMetadata: load points MediaMetadataRetriever at
 * the descriptor's byte range, reads the tags, and always frees both the retriever and the
 * descriptor, so each descriptor handed in is used once.
 */
package com.mivorio.dev842139.app1070169;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through MediaMetadataRetriever. The descriptor is closed
 * afterwards.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, AudioItemMetadata> {

    public AssetMetadataTask(MetadataLoaderCallback<AudioItemMetadata> callback) {
        super(callback);
    }

    @Override
    protected AudioItemMetadata load(AssetFileDescriptor fd) throws MetadataLoadError {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select just this asset within the file the descriptor refers
            // to.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return AudioItemMetadata.read(retriever);
        }
        catch (RuntimeException e) {
            // Any runtime failure surfaces as NOT_READABLE, with the cause attached.
            throw new MetadataLoadError(MetadataLoadError.NOT_READABLE, null, "Unreadable asset", e);
        }
        finally {
            // Separate try blocks let the descriptor close even if release throws.
            try {
                retriever.release();
            }
            catch (IOException | RuntimeException ignored) {
            }
            try {
                fd.close();
            }
            catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
