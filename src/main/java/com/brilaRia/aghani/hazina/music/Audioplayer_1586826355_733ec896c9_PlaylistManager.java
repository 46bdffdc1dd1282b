/*
 * Runs playlist loading, expanding and saving as queued background work on an IntentService, and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Callers send
 * ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a time on
 * a worker thread, while ACTION_CANCEL is caught in onStartCommand on the main thread. The static
 * loadedPlaylist carries data between steps: a load stores it, an expand reads and replaces it,
 * and a save writes it out, so expand and save depend on an earlier successful load. Each step
 * records its PlaylistStatus both in a field and in private SharedPreferences, so the static
 * status helpers can report progress to other components without a reference to the service.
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

/**
 * Because IntentService handles intents in the order they arrive, a load, expand and save sent in
 * that order run in that order, and each sees the loadedPlaylist that the previous one left.
 */
public class Audioplayer_1586826355_733ec896c9_PlaylistManager extends IntentService {
    /**
     * The ACTION_ and BROADCAST_ constants all begin with the string getActionPrefix returns;
     * receivers must match these exact values.
     */
    public static final String ACTION_LOAD = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Only the ACTION_LOAD branch reads this. createLoadIntent puts 0, which accepts a file of any
     * age, while an intent without the extra gets one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS";

    /**
     * setStatus stores the status name under this key, and readStatus treats a missing key as
     * UNKNOWN.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance: the service stops when its queue empties,
     * but the playlist kept by one run stays available to later expand and save intents and to
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * These are volatile because the worker thread assigns them in onHandleIntent, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, on ACTION_CANCEL; the load and expand branches check it and
     * report CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts as UNKNOWN. broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS, so it has to be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audioplayer_1586826355_733ec896c9_PlaylistManager() {
        super("Audioplayer_1586826355_733ec896c9_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586826355_733ec896c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Writes to the same preferences file that readStatus reads, so a change to the file name must
     * be made in both places.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() returns only after the write, so the stored status
        // matches the in-memory one before the next step runs.
        SharedPreferences prefs = getSharedPreferences("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before any intent has run;
     * otherwise valueOf maps the stored enum name back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These checks read the persisted status rather than the field, so any ContextWrapper, such as
     * an activity, can call them without holding the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the stored value in step; every status change after construction goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Receivers get the current status in EXTRA_STATUS so they can tell failures apart, for
     * example ERROR_SAVING from CANCELLED_EXPANDING; the filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String newFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (newFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, newFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String newFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, newFilename);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the file is young enough. Otherwise it returns null with the status set to NOT_FOUND,
     * STALE or ERROR_LOADING, or left at LOADING when the loader reports cancel or failure without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The current time is read before open, so time spent opening the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a file stamped 2 hours ago checked against the default limit of
                    // 86400000 ms has an age of 7200000, which is in range, so it loads as FRESH.
                    // A timestamp in the future gives a negative age and counts as STALE unless
                    // the limit is 0 or less.
                    long playlistAge = now - this.loader.timestamp;
                    // A non-positive maximum age accepts playlists of any age
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a missing or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer is kept in the loader field, where onStartCommand and onDestroy can reach it;
        // onDestroy skips cancelling it while the status is SAVING.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader != null) {
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // CANCELLED; a pending or running expander is cancelled whatever the status is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day (86400000 ms).
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation wins over the result: even a playlist that was read is neither
                // stored nor broadcast if the cancel flag is set or either worker reports
                // cancelled.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                    return;
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getLoadedPlaylist see
                    // the new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in loadedPlaylist; if
                // there is none, it ends in ERROR_EXPANDING with no id in the broadcast.
                playlist = loadedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist;
                    String playlistId = playlist.id;
                    // The four resource ids name string arrays from the caller; all four are read
                    // and passed together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandedPlaylist = null;
                            // The expander starts from the loaded playlist's id and name, and the
                            // lines below copy its other metadata, so the expanded playlist keeps
                            // these while its content comes from the resource arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.artwork = playlist.artwork;
                                this.expander.activityClassName = playlist.activityClassName;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked after expand returns, so a cancel that arrives from
                    // onStartCommand during expansion discards the result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing loadedPlaylist means a later ACTION_SAVE writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // This runs on the same worker thread, so the SAVED or ERROR_SAVING
                            // broadcast comes after PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, newFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // Cancellation is handled here, on the main thread, so it takes effect before queued intents run
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the super call queues the intent, so the flag and the worker states
        // change at once, and the checks on the worker thread see them without waiting for this
        // intent's turn in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // onDestroy, when it runs, cancels any loader or expander that is still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
