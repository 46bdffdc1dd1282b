/*
 * Loads a saved cache index on the IntentService worker thread. AudioCacheMap.load reads the file
 * named by the FILENAME extra, the map is registered with AudioCacheService, and a local broadcast
 * carrying the file name reports the outcome. Requests queue up and run one at a time.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file and registers the map with AudioCacheService under the file's name
 * before it reports LOADED; FILE_NOT_FOUND and ERROR otherwise. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
        String action;
        try {
            // putCacheMap runs only when load succeeded, so a failed load never replaces a map
            // already registered under that name.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            action = "com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
        // The flag is only passed through to the listeners; a request without it reports false.
        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
