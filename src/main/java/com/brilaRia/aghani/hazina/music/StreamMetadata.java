/*
 * Holds one immutable reading of a stream server's listener counts, status, bitrate and current
 * song. A single shared all-zero instance marks that no reading exists.
 */
package com.brilaRia.aghani.hazina.music;

/**
 * Status of a live stream as its server reports it.
 */
public class StreamMetadata {
    /**
     * Its status is 0 and its title is empty rather than null, so it still keeps getSongTitle's
     * promise.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 = offline */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s */
    public final int bitrate;
    private final String songTitle;

    /**
     * Only code in this package can build instances. songTitle is stored as given, so callers must
     * pass a non-null title for getSongTitle to hold its promise.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no stream data"; compare with ==.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when the stream names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
