package com.brilaRia.aghani.hazina.music;

/**
 * Receives a TrackInfoTask's result on the main thread.
 */
public interface TrackInfoCallback {
    /** result is null when the lookup failed. */
    void onMetadataTaskComplete(StreamMetadata result);
}
