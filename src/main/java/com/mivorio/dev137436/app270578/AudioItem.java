package com.mivorio.dev137436.app270578;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable (not Serializable), so that putExtra(String, item) picks the
 * Parcelable overload.
 */
public final class AudioItem implements Parcelable {
    /**
     * The kind of a track, named by the entries of the *_track_types resource arrays.
     */
    public enum TrackType {
        /** A podcast feed's address: the playlist builder expands it into the feed's episodes. */
        PODCAST_FEED,
        /** A file on a server: streamed or downloaded into the cache. */
        REMOTE_FILE,
        /** A live stream (a radio station): streamed, never downloaded. */
        LIVE_STREAM,
        /** A file packaged in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /** The date as the feed gives it. */
    public String date;
    public String author;
    public String subtitle;
    public int durationSeconds;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared placeholder for "no item": its uri is "", so it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** A track on a server (a file or a live stream), which the cache can fetch. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Playable at once, with no network and no cache. */
    public boolean isCachedPlayable() {
        return isLocalFile() || isAsset();
    }

    public boolean isInvalid() {
        return uri == null || uri.length() == 0;
    }

    /** A feed's own address is neither played nor downloaded. */
    public boolean isRemoteDisabled() {
        return trackType == TrackType.PODCAST_FEED;
    }

    /** A station's address is worth sharing; an episode's file is not. */
    public boolean shouldShareUri() {
        return trackType == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeInt(durationSeconds);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.author = in.readString();
            item.subtitle = in.readString();
            item.durationSeconds = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
