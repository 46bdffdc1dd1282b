/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. onHandleIntent picks
 * the job from the intent action, and each job records its progress through setStatus. setStatus
 * also writes the status to private SharedPreferences, so the static readStatus helpers can query
 * it without a service instance. Results go out as local broadcasts, and loaded or expanded
 * playlists are kept in the static currentPlaylist for other classes to read. A CANCEL intent is
 * handled in onStartCommand on the main thread, which is why the job fields are volatile.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586826356_080bf24b5c_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader or writer of the running job, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true here, in onStartCommand, and never cleared, so it holds for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586826356_080bf24b5c_PlaylistManager() {
        // IntentService uses this name for its worker thread; the UNKNOWN status below is only
        // held in memory and is not persisted until setStatus runs.
        super("Audioplayer_1586826356_080bf24b5c_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Common start of the action and broadcast strings used below, for callers building filters.
     */
    public static String getActionPrefix() {
        return "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.LOAD", null, context, Audioplayer_1586826356_080bf24b5c_PlaylistManager.class);
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 makes loadPlaylist accept a file of any age; intents without this extra
        // fall back to one day (86400000 ms) in onHandleIntent.
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; otherwise the stored text must match a
     * PlaylistStatus constant, which holds as long as persistStatus, writing value.name(), is the
     * only writer.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service context is not usable
        // until onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so a write is not marked cancelled midway; only a pending
        // or running load is cancelled, by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within an instance.
        if (intent != null) {
            String filename;
            Playlist playlist;
            Intent broadcastIntent;
            String action = intent.getAction();
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Null or empty names skip loading and report ERROR_LOADING without a FILENAME
                // extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the null result, so a cancelled read reports
                    // CANCELLED_LOADING as an error rather than a plain not-loaded broadcast.
                    if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so a receiver that calls getCurrentPlaylist
                            // already sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylist left behind, for example
                        // STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist does not change which
                // playlist this run expands.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    int filesResourceId = intent.getIntExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        playlist = null;
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander gets the source id and name up front; the remaining
                            // metadata is copied across below before expand and build make a new
                            // playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                this.playlistExpander.description = playlistToExpand.description;
                                this.playlistExpander.author = playlistToExpand.author;
                                this.playlistExpander.category = playlistToExpand.category;
                                this.playlistExpander.artwork = playlistToExpand.artwork;
                                this.playlistExpander.activityClassName = playlistToExpand.activityClassName;
                                playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // Catches a cancel that arrived during expansion; returning here leaves
                    // currentPlaylist as it was.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME"));
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Stopping the service also triggers onDestroy, which repeats the cancel checks
                // for whichever job is pending or running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, but its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long start = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                // A cancelled or failed read leaves playlist null and the status at LOADING.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // For example, with start 10000 and a file timestamp of 4000 the age is 6000;
                    // against a max age of 5000 that is STALE, and a timestamp later than start
                    // also counts as stale.
                    long ageMilliseconds = start - this.playlistFile.timestamp;
                    // a max age of zero or less accepts a file of any age
                    if (maxAgeMillisecs > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Called only on the FRESH path; stale, missing, failed or cancelled files
                        // leave AudioService unnotified.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // Invalid input skips straight to the failure branch below, which reports ERROR_SAVING and
        // broadcasts the filename if there is one.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means a cancel or onDestroy from now on sees the writer, and
            // onDestroy spares it because the status is SAVING.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, filename);
                    // Set only after write returns, so any IOException leaves success false and
                    // falls into the error report.
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current before the caller's next step, such as a broadcast.
                editor.commit();
            }
        }

    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always present, taken from the in-memory status; the filename and playlist id extras are
        // added only when not null.
        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after a successful write, with the SAVED status already stored.
        broadcastIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", playlistFilename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
