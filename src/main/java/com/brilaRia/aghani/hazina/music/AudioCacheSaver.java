/*
 * Writes a registered cache map to its file on the IntentService worker thread and broadcasts the
 * outcome locally with the file name. onStartCommand puts the service in the foreground with a
 * notification before each request is queued, so a save keeps running while the app is in the
 * background. IntentService stops itself once its queue is empty, and the foreground state ends
 * with it.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the file name to that file, and reports
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request; using the same id each time updates the one notification
        // instead of adding more. On API 26 and up the "audio_cache" channel has to exist already.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
        String action = "com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.SAVED";
        try {
            // Saves whatever map AudioCacheService holds under this name; only an IOException
            // turns the action into ERROR.
            AudioCacheService.getCacheMap(fileName).save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
