/*
 * Opens the given URL with a MediaMetadataRetriever on a background thread and hands it to the
 * inherited readTags, which builds the result.
 */
package com.brilaRia.aghani.hazina.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset. execute(uri) takes the track's URL.
 */
public class FileMetadataTask extends TrackInfoTask<String> {
    public FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a track the retriever can read
            return null;
        } finally {
            // This runs on every path, including the null return, so the retriever is always
            // passed to release.
            release(retriever);
        }
    }
}
