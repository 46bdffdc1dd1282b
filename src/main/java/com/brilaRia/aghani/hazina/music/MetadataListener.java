/*
 * All seven tags arrive in a single call, so a listener can update its views once per read.
 */
package com.brilaRia.aghani.hazina.music;

/**
 * Receives the tags that an AssetMetadataTask or FileMetadataTask read, on the main thread. A tag
 * the track lacks, or every tag when the track can't be read, is null.
 */
public interface MetadataListener {
    void onMetadataReady(String title, String artist, String album, byte[] albumArt, String year, String country, String category);
}
