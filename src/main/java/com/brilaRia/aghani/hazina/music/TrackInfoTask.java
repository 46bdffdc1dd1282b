/*
 * Leaves doInBackground to subclasses. readTags, called on the background thread, stores a track's
 * tags in fields and returns the empty-metadata sentinel, and release frees the retriever. On the
 * main thread, onPostExecute hands over either the stored tags or the returned metadata, depending
 * on which constructor built the task.
 */
package com.brilaRia.aghani.hazina.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's information in the background and hands it, on the main thread, to a
 * TrackInfoCallback (as StreamMetadata, null when the lookup failed) or to a MetadataListener (as
 * the tags read). A cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    /**
     * Exactly one of callback and listener is non-null, fixed by the constructor used;
     * onPostExecute tests listener to choose its path.
     */
    private final TrackInfoCallback callback;
    private final MetadataListener listener;

    // Tags that readTags found, for the listener
    private String title;
    /**
     * Written by readTags on the background thread and read in onPostExecute on the main thread,
     * where AsyncTask makes them visible. Each stays null when the tag is absent or readTags never
     * ran.
     */
    private String artist;
    private String album;
    private byte[] albumArt;
    private String year;
    private String genre;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    TrackInfoTask(MetadataListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * Reads the tags of the retriever's data source. A track file has no stream status, so the
     * result is StreamMetadata.empty().
     */
    StreamMetadata readTags(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        albumArt = retriever.getEmbeddedPicture();
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // The sentinel rather than null, so a callback sees a successful lookup.
        return StreamMetadata.empty();
    }

    /**
     * Swallows the IOException that release declares, so callers can use it inside a finally block
     * without another try.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing left to read from it
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (listener != null) {
            // The tags carry no country
            listener.onMetadataReady(title, artist, album, albumArt, year, null, genre);
        } else {
            // Never reached for a cancelled task, since AsyncTask then calls onCancelled instead.
            callback.onMetadataTaskComplete(result);
        }
    }
}
