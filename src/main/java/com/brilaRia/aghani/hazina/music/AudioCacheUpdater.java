/*
 * Records a finished download in a cache index on the IntentService worker thread, then writes the
 * index back. The map comes from AudioCacheService when it holds one for the file name, otherwise
 * from the file, otherwise a new empty map, so the record is stored even when the index was never
 * loaded. Foreground start-up works as in AudioCacheSaver. The result broadcast carries every
 * extra of the request, so receivers get back what they sent.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file it was started for
 * (AUDIO_CACHE_FILENAME), which is not the service's current one, and saves that file. Reports
 * SAVED or ERROR with the request's extras (AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.AUDIO_CACHE_FILENAME");
        final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.KEY");
        String action = "com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map in use if the service holds one, else the file, else a new map.
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap == null) {
                try {
                    audioCacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The file name is recorded before downloaded is set, so the record never claims a
            // file without naming it. Each setter is a put and may evict the least recently used
            // record on a full map.
            audioCacheMap.setPath(fromUri, intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.PATH"));
            audioCacheMap.setDownloaded(fromUri, true);
            audioCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            // Written whether the map came from the service, the file or neither; a service map is
            // saved under its own lock.
            audioCacheMap.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including KEY, PATH and the autoplay extras, go back unchanged.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
