/*
 * Keeps one AudioCacheMap as the current cache of downloaded audio, tied to a cache file name, and
 * drives helper services through intents: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads for caches
 * that are not current. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. These receivers update the map, relay AudioCache broadcasts to
 * listeners, and clear the single save and single load that may be in flight. Each started
 * download puts the service in the foreground and raises activeDownloads; counted finishes,
 * cancels and errors lower it, and at zero the service saves if anything changed and leaves the
 * foreground. Every item state change is timestamped and compared with the start time of the last
 * finished save, and the static cacheMaps registry holds maps by cache file name for the saver and
 * for later lookups.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Registry of maps keyed by cache file name, static so it outlives a single service instance.
     * It is created lazily by putCacheMap and read back by name, for example after a loader
     * broadcast, because the intents exchanged with the helpers carry only the name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the current map belongs to; empty until a cache is selected. It is
     * compared with the AUDIO_CACHE_FILENAME extra of downloader broadcasts to decide whether an
     * event concerns this cache.
     */
    private String currentFilename = "";
    /**
     * Name of a cache waiting to be loaded once a running save ends; the saver receiver loads it
     * and then empties it, and loadCache and a matching LOADED broadcast also clear it.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock millis of the last change to the current cache; there are unsaved changes while
     * it is later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the running save, copied into lastSaveTime on SAVED instead of the finish
     * time. Example: a save starts at 10000, an item changes at 10500, and SAVED arrives at 11000;
     * lastSaveTime becomes 10000, and since 10500 > 10000, saveIfChanged still saves again.
     */
    private long saveStartTime;
    /**
     * File the saver is writing, or empty. Only saver broadcasts naming this file are acted on,
     * and startSaver refuses to start a second save of the same name while it is set.
     */
    private String savingFilename;
    /**
     * File the loader is reading, or empty. loadCache will not start a second load for it, and
     * loader CANCELLED and error broadcasts are honoured only for this name.
     */
    private String loadingFilename;

    private NotificationManager notificationManager;
    /**
     * Package-private. All broadcasts and receiver registrations go through it, so onCreate must
     * have set it before any method that broadcasts runs.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built once and reused for both the foreground notification and the download progress
     * notification, which share one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download this service still counts. The set is null rather than empty when
     * nothing is pending, so every check must handle null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. startForegroundNotification
     * raises it and decrementActiveDownloads lowers it; at zero the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Optional listener that receives each item state change after the local STATUS_CHANGE
     * broadcast has been sent.
     */
    private AudioCacheStatusListener externalStatusListener;

    /**
     * Reports deletions done by AudioCacheMap itself: a success becomes a DELETED broadcast, and a
     * failure becomes an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created at construction without a status listener. onCreate attaches cacheStatusListener,
     * and setCurrentCache and mergeAndDelete attach both listeners to any map they make current.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every item state change marks the cache as changed, so it will be saved later. The change is
     * then re-sent as a STATUS_CHANGE local broadcast carrying the enum name of the state and the
     * URI.
     */
    private AudioCacheStatusListener cacheStatusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            markChanged();

            Intent intent = new Intent();
            intent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.STATUS", state.name());
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * This setter and the three below forward to the current map, and do nothing once onDestroy
     * has cleared it.
     */
    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setProgressWithState(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressWithState(fromUri, progress, state);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Turns FileDownloader broadcasts into cache updates. An event is applied only if it names the
     * current cache file or its URI is already in the current map. Downloads counted in
     * activeDownloads are released on DOWNLOADED, CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as another cache, so the URI must then be found in
            // the current map for the event to apply.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFilename);

            if ("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING, records it as pending so that its end releases
                    // the count, and relays the event as an AudioCache DOWNLOADING broadcast with
                    // the same URI and path.
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH");

                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasCounted = false;

                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH");

                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // When the request asked for autoplay, the PendingIntent given to download
                        // is sent now that the file exists; a PendingIntent that was cancelled is
                        // ignored.
                        if (intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Decided before removePendingDownload runs, because after the removal
                        // isPending would be false and the foreground count would never be
                        // released.
                        if (isCurrentFile || isPending(fromUri)) {
                            wasCounted = true;
                        }

                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (wasCounted) {
                            decrementActiveDownloads();
                        }
                    }

                    // Downloads that belong to another cache file and are not in the current cache
                    // are handed to AudioCacheUpdater, which is given that file's name.
                    if (!isCurrentFile && !currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH");
                        startSetDownloaded(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // Missing byte extras default to 0. Example: 4000 of 10000 bytes gives
                        // setProgress(10000, 4000, false), a bar at 40 percent, with the target
                        // file name shown as text.
                        long progress = intent.getLongExtra("com.brilaRia.aghani.hazina.music.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brilaRia.aghani.hazina.music.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH");
                        String filename = toPath != null ? getFileNameFromPath(toPath) : "";

                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        // Uses the same id as the foreground notification, so each progress update
                        // replaces it instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // The state is updated for any matching event, but the active count is
                        // lowered only for a download this service counted, so a cancel from
                        // elsewhere does not release another download's slot.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }

            if ("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                        // A non-empty message from the downloader is passed on together with the
                        // URI; otherwise a generic ERROR with an empty FILE extra is sent.
                        final String errorMessage = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads that finished while their
     * cache was not current. Its broadcasts identify the item by the KEY extra and the file by
     * PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.PATH");

                    // Autoplay is honoured here as well, for downloads that finished while another
                    // cache was selected.
                    if (intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a URI still counted as
                    // pending releases a foreground slot. Example: with two active downloads, a
                    // SAVED for a pending URI lowers the count to 1.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save started by startSaver. Broadcasts for any other
     * name are ignored, so a stale result cannot end the current save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Changes made while the saver ran count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent localIntent = new Intent();
                    // Relayed as an AudioCache SAVED broadcast so that clients never listen to the
                    // saver directly.
                    localIntent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // Cleared before the queued cache is loaded, so that a later save under the
                    // same name can start.
                    savingFilename = "";

                    // A cache that was waiting for this save is loaded now, and the queue is
                    // emptied.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // A cancelled save reports CANCELLED and leaves lastSaveTime unchanged, so the
                    // changes still count as unsaved and a later saveIfChanged retries.
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged; only a generic ERROR is
                    // sent, without the file name.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE was asked for by
     * requestMerge, and it folds the loaded map into the current cache instead of switching to it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // For a merge load switchCache becomes false, so when mergeAndDelete returns
                    // false nothing else happens for this broadcast.
                    boolean switchCache = true;
                    if (intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.MERGE_AND_DELETE", false)) {
                        switchCache = false;
                        if (mergeAndDelete(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                            return;
                        }
                    }

                    // A plain load is applied only if its file is still the selected one; a load
                    // for a cache deselected in the meantime is dropped. With merge true,
                    // setCurrentCache folds in whatever the placeholder map recorded while the
                    // load ran.
                    if (switchCache && fileName.equals(currentFilename)) {
                        setCurrentCache(fileName, true);

                        if (fileName.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        markChanged();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                // For a merge load the missing file is remembered in preferences, so requestMerge
                // will not ask for it again; otherwise an error is reported only if it is the file
                // being loaded.
                if (intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
                // Errors of merge loads are dropped without setting the not-found flag, so a later
                // requestMerge for the same file asks again.
                if (!intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads, and each decrementActiveDownloads takes one back; the
     * two must stay paired for the service ever to leave the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Any time later than lastSaveTime makes hasUnsavedChanges true.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Stores true under "notfound_" plus the name in the "AudioCacheService" preferences, which
     * requestMerge reads; apply writes it in the background. A null or empty name is ignored.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater for a download that finished for a cache other than the current
     * one. Nothing is started unless the file name, URI and path are all non-empty.
     */
    private void startSetDownloaded(String fileName, String fromUri, String toPath, Intent intent) {
        if (fileName != null && !fileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The downloader's extras, including the autoplay flag and intent, are copied
                // first, so the three keys set next override any extras of the same name.
                Bundle extras = intent.getExtras();
                updaterIntent.putExtras(extras);
            }

            updaterIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.KEY", fromUri);
            updaterIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PATH", toPath);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name. The
     * concurrent map is created on first use.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap audioCacheMap = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            audioCacheMap = cacheMaps.get(fileName);
        }

        return audioCacheMap;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; equal times give false, so a
     * change in the same millisecond as the save start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The saver intent carries only the file name, so the map is published in cacheMaps under that
     * name first. Nothing happens when the name is empty, the map is null, or that name is already
     * being saved.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
            savingFilename = fileName;
            // Taken before the saver starts, so any change made after this moment stays newer than
            // the resulting lastSaveTime.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Created lazily. Channel id "audio_cache" matches the channel made in onCreate, and
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the part after the last '/' or, when there is none, after the last backslash.
     * Examples: "/music/a.mp3" gives "a.mp3", "dir\b.mp3" gives "b.mp3", "c.mp3" is returned
     * unchanged, and null gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int n = path.lastIndexOf('/');
        if (n < 0) {
            n = path.lastIndexOf('\\');
        }
        if (n >= 0) {
            path = path.substring(n + 1);
        }
        return path;
    }

    /**
     * Drops the set once it is empty, so the next addPendingDownload builds a fresh one.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero so extra releases never drive the count negative. Example: two started
     * downloads give 2; the first finish gives 1 and keeps the foreground; the second gives 0,
     * starts a save if anything changed, and removes the notification.
     */
    private void decrementActiveDownloads() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under whatever name is given; selectCache and the SAVE_CACHE action
     * use it.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Set semantics: adding the same URI twice keeps one entry, so a single removal clears it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A second request for the file already loading is ignored; the result arrives through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);

            // A direct load of the queued name satisfies the queue.
            if (fileName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no URI or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent by download when a downloaded file already exists on disk and overwrite is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghani.hazina.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current cache, unless
     * it is the current file or preferences mark it as not found. Expects a non-null name; an
     * empty name does nothing.
     */
    public final void requestMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    fileNotFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!fileNotFound) {
                if (!fileName.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME", fileName);
                    intent.putExtra("com.brilaRia.aghani.hazina.music.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Makes the map registered under fileName current. When none is registered, an empty
     * placeholder is registered and a load is started, and the LOADED broadcast later calls this
     * again with merge true. When a map exists, the listeners move to it and, with merge, the
     * previous current map is merged into it.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(fileName);
        if (audioCacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            putCacheMap(fileName, currentCache);
            loadCache(fileName);
        } else {
            // Listeners are attached first, so deletions and state changes from the merge already
            // report through this service.
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = cacheStatusListener;
            if (merge && currentCache != null && audioCacheMap != currentCache) {
                audioCacheMap.mergeFrom(currentCache);
            }
            currentCache = audioCacheMap;
        }

        // Set in both branches, so downloader events for this name match from now on.
        currentFilename = fileName;
    }

    /**
     * Runs when a MERGE_AND_DELETE load has finished. The map loaded for the other file absorbs
     * the current map and becomes current under the current name, and the other file is deleted,
     * marked not found and dropped from the registry. Returns false and does nothing when the name
     * is empty, is the current file, or has no loaded map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
            final AudioCacheMap audioCacheMap = getCacheMap(fileName);

            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = deleteListener;
                    audioCacheMap.statusListener = cacheStatusListener;

                    if (audioCacheMap != currentCache && currentCache != null) {
                        audioCacheMap.mergeFrom(currentCache);
                    }

                    currentCache = audioCacheMap;
                    // Re-registered under the current name, so a later save of currentFilename
                    // writes the merged map.
                    putCacheMap(currentFilename, currentCache);
                }

                // getFileStreamPath resolves the name in the app's private files directory, and
                // the deletion runs in a FileDeleteTask.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // the result of deleting the merged cache file is not used
                        }
                    }).execute(path);
                }

                // Marked even when the file did not exist, so requestMerge never asks to merge
                // this file again.
                markFileNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Switches to another cache file; an empty name or the current name does nothing. A named
     * current cache is registered and saved, and the new one becomes current without merging. When
     * there is no name yet, the unnamed cache is merged into the newly selected map instead.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, currentCache);
                    saveCache(currentFilename);
                } else {
                    setCurrentCache(fileName, true);
                    return;
                }
            }
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Returns true at once when the URI is already pending, so a second request never starts a
     * second download. The foreground notification is raised only when the downloader is started.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite) {
                    // Without overwrite, an item marked downloaded whose file still exists is
                    // reported as ready and no download starts; a missing file falls through to a
                    // fresh download.
                    if (currentCache.isDownloaded(fromUri)) {
                        String toPath = currentCache.getPath(fromUri);
                        boolean fileExists = new File(toPath).exists();
                        if (fileExists) {
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            return true;
                        }
                    }
                }

                // Without a network nothing is queued and false is returned, with the item's state
                // left unchanged.
                if (NetworkState.isAvailable()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                    File cacheFolder = new File(currentCache.getCacheFolder());
                    // The cache folder is created if needed before the target path for the URI is
                    // derived and stored.
                    cacheFolder.mkdirs();

                    String toPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, toPath);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.TO_PATH", currentCache.getPath(fromUri));
                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", autoplay);
                    // The downloader gets the current cache file name, so its broadcasts can be
                    // matched to this cache even after another cache has been selected.
                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playIntent != null) {
                        i.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    i.putExtra("com.brilaRia.aghani.hazina.music.extra.OVERWRITE", overwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.brilaRia.aghani.hazina.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    {
                        // Going to the foreground raises activeDownloads, which the later
                        // DOWNLOADED, CANCELLED or ERROR handling lowers.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        startForegroundNotification(notification);
                    }

                    startService(i);

                    // Recorded as pending so that a repeated request returns early and the
                    // download's end releases the count.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A plain download, without overwrite, autoplay or play intent.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the item is marked downloaded, even though deletion runs
     * asynchronously; the outcome arrives as a DELETED or ERROR broadcast. When the file is
     * already gone only the flags are reset, and nothing is broadcast. Returns false when there is
     * no cache, the URI is empty, or the item is not downloaded.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // The file is local, so it is deleted whether or not a network is connected.
                {
                    if (currentCache.isDownloaded(fromUri)) {
                        final String path = currentCache.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        if (success) {
                                            currentCache.setDownloaded(fromUri, false);
                                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * These lookups return an empty string, CacheItem.empty() or false once onDestroy has cleared
     * the current map.
     */
    public final String getCacheFolder() {
        if (currentCache != null) {
            return currentCache.getCacheFolder();
        }
        return "";
    }

    public final String getPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Safe with a null set or URI; the receivers use it to decide whether an event releases a
     * counted download.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A CANCEL is sent to FileDownloader only for items that are QUEUED or DOWNLOADING; the
     * outcome comes back as a CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                final CacheItem.CacheState state = currentCache.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.brilaRia.aghani.hazina.music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service, through which clients call its
        // public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; this one has low importance, no badge,
        // lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the status
        // listener is attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghani.hazina.music.FileDownloader.broadcast.ERROR");
            // The filters require CATEGORY_DEFAULT, which the broadcasts this service sends also
            // carry.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with the registration, so no stale name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghani.hazina.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so late results cannot touch state. Unsaved changes are then
     * saved while currentCache is still set, and only after that are the map's listeners detached
     * and the field cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was reset just above, so a save still in flight does not block this final
        // one.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if ("com.brilaRia.aghani.hazina.music.AudioCache.action.START".equals(action)) {
            // nothing to do, starting the service is enough
        } else if ("com.brilaRia.aghani.hazina.music.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file name; if both are empty,
            // startSaver or loadCache ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED the save starts only when lastChangeTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if ("com.brilaRia.aghani.hazina.music.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }

            loadCache(fileName);
        } else if ("com.brilaRia.aghani.hazina.music.AudioCache.action.SET_ITEM".equals(action)) {
            // not handled here
        } else if ("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, playIntent);
        } else if ("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE".equals(action)) {
            String fromUri = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
