/*
 * Holds one track's fields and carries them between components as a Parcelable. matches decides
 * track identity from uri, title and type only, so tags filled in later (artist, album, year) do
 * not change it. writeToParcel and CREATOR must handle the fields in the same order; the type
 * travels as its enum name, and null is allowed.
 */
package com.brilaRia.aghani.hazina.music;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its type comes from the screen's track_types array, one code a track:
 * ASSET  - a file in the APK assets, opened as playlist.folder + "/" + uri;
 * REMOTE - a file on a web server (http/https uri), which may be downloaded to the cache;
 * STREAM - a live stream (http/https uri);
 * FEED   - a podcast RSS feed (http/https uri); PlaylistExpander replaces it by its episodes.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe matches(). */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // a == b covers the case where both are null; a null a with a non-null b gives false.
        return a == b || (a != null && a.matches(b));
    }

    /** Same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items without a title still match on uri
        // and type.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Anything not in the APK; share texts append its uri. */
    public boolean isRemote() {
        // True for REMOTE, STREAM and FEED, and also for a null type.
        return type != TrackType.ASSET;
    }

    /** A remote file, not a live stream. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as a null string and read back as null below.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title and description in the order they were written;
            // Java evaluates the arguments left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name the enum does not have.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
