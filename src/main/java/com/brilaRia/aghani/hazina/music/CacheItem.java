/*
 * Holds one track's cache record as public fields that callers change in place. empty() always
 * returns the same shared instance, so writing to that instance would change the record every
 * caller sees.
 */
package com.brilaRia.aghani.hazina.music;

/**
 * One record of the audio cache: the state of a track's download (or playback) and the name of
 * its file in the cache folder.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    // Relative to the cache folder, null until a download is started.
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The record reported for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
