/*
 * Reads the tags of a track bundled in the assets with a MediaMetadataRetriever, using readTags
 * and release from TrackInfoTask, and returns them, or null when the retriever cannot read the
 * track.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. execute(fd) takes the asset opened with
 * AssetManager.openFd and closes it.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones are neither read nor closed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into the APK file,
            // where the track is one slice among many.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a track the retriever can read
            return null;
        } finally {
            // The finally block runs on success and on failure alike, so each call releases its
            // retriever and closes its descriptor exactly once.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Closed already
            }
        }
    }
}
