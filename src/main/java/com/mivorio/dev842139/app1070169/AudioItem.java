package com.mivorio.dev842139.app1070169;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound in the app's assets (opened as the playlist's folder + "/" +
 * uri), a remote file, or a live stream. Parcelable, so it travels in bundles and intents; it is
 * deliberately not Serializable, which would make Intent.putExtra(String, item) ambiguous.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The names are the track type strings of the resource arrays. */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live");

        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        /** A live stream has no end and no length, so it can be neither cached nor set as a sound. */
        public boolean isLive() {
            return this == LIVE;
        }

        /** The type named in a track types array, or null for a name that is not a track type. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        trackType = TrackType.values()[in.readInt()];
    }

    /** The stand-in for "no track": its null uri makes it the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean hasUri() {
        return uri != null && !uri.isEmpty();
    }

    /** Remote files and live streams are fetched over the network. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Same source and uri. An item without a uri is the same track as nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && hasUri() && uri.equals(other.uri) && trackType == other.trackType;
    }

    /** Either item may be null; null is the same track as nothing. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeInt(trackType.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
