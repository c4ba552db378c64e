/*
 * Copies four tags out of a MediaMetadataRetriever that the caller has already pointed at a file.
 * read never releases the retriever, so closing it stays with the caller.
 */
package com.mivorio.dev842139.app1070169;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: title, artist, album and year (null where a tag is missing).
 */
public class AudioItemMetadata {

    public String title;
    public String artist;
    public String album;
    public String year;

    static AudioItemMetadata read(MediaMetadataRetriever retriever) {
        AudioItemMetadata metadata = new AudioItemMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    /**
     * True only when all four tags are null or of length zero.
     */
    public boolean isEmpty() {
        return isBlank(title) && isBlank(artist) && isBlank(album) && isBlank(year);
    }

    /**
     * A value made only of spaces has a nonzero length, so it counts as present.
     */
    private static boolean isBlank(String s) {
        return s == null || s.length() == 0;
    }
}
