/*
 * Handles playlist load, expand and save requests that arrive as intents, one at a time on an
 * IntentService worker thread, and reports each outcome as a local broadcast. onStartCommand runs
 * on the main thread as each intent arrives and acts only on ACTION_CANCEL, flagging the service
 * and marking the current loader and expander as cancelled. onHandleIntent then dispatches the
 * other actions. A load sets the static currentPlaylist, an expand replaces it with the expanded
 * copy, and a save writes whatever it holds, so expand and save depend on an earlier load or
 * setCurrentPlaylist call in the same process. Every step records a PlaylistStatus in a volatile
 * field, which broadcasts copy into EXTRA_STATUS, and in shared preferences, which the static
 * status helpers read.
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
 * Runs load, expand and save one at a time on the IntentService worker thread. Each step's status
 * is also stored in shared preferences, so other components can read it through getStatus.
 */
public class Audioplayer_1586826355_3eef03ea99_PlaylistManager extends IntentService {
    /**
     * PREFS_NAME is PREFIX without its trailing dot, so status is kept in a preferences file of
     * its own rather than a shared one.
     */
    private static final String PREFIX = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.";
    private static final String PREFS_NAME = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager";
    /**
     * Actions are matched with equals in onStartCommand and onHandleIntent, so senders must use
     * these constants; any other action string is ignored.
     */
    public static final String ACTION_LOAD   = PREFIX.concat("action.LOAD");
    public static final String ACTION_SAVE   = PREFIX.concat("action.SAVE");
    public static final String ACTION_CANCEL = PREFIX.concat("action.CANCEL");
    public static final String ACTION_EXPAND = PREFIX.concat("action.EXPAND");

    /**
     * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process receive them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = PREFIX.concat("broadcast.PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_PLAYLIST_SAVED      = PREFIX.concat("broadcast.PLAYLIST_SAVED");
    public static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
    public static final String BROADCAST_ERROR               = PREFIX.concat("broadcast.ERROR");

    /**
     * The extra keys use a different prefix from the actions, so they cannot be derived from
     * PREFIX or getPrefix.
     */
    public static final String EXTRA_FILENAME            = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID         = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS              = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read only by ACTION_EXPAND; each value is passed to getStringArray, so it must name a
     * string-array resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000*60*60*24 = 86,400,000, which fits in an int before it is widened to long.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000*60*60*24;  // 1 day

    /**
     * Key under which the status name is stored in the PREFS_NAME preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Assigned in onCreate; every broadcast helper below assumes it is set, which holds because
     * onHandleIntent runs only after onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    // Most recently loaded or expanded playlist:
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread, and the reverse.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader replaces this field at the start of each load and each save, so cancellation
     * and onDestroy act only on the most recent one.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and never reset, so every later intent handled by this instance sees
     * it.
     */
    private volatile boolean cancelled;

    /**
     * The string is the name IntentService gives its worker thread.
     */
    public Audioplayer_1586826355_3eef03ea99_PlaylistManager() {
        super("Audioplayer_1586826355_3eef03ea99_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check.
     */
    static Intent createLoadIntent(
            Context c,
            String filename) {
        // An explicit intent for this class, with the action set so that onHandleIntent takes the
        // load branch.
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1586826355_3eef03ea99_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Reload regardless of the age of the
        // existing playlist file (if there is one).
        return i;
    }

    /**
     * Returns the same text as PREFIX, written out as a literal.
     */
    public static String getPrefix() {
        return "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.";
    }

    /**
     * May be null until a load succeeds or setCurrentPlaylist is called; the field is static and
     * not volatile.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This reads the persisted status, so the result can outlast the service instance that wrote
     * it.
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers hold off while the worker thread is reading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during SAVING and EXPANDING, the latter because an expand may be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will use,
     * bypassing a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE keeps the status file to this app; it is the same file saveStatus writes.
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((pref != null) && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a handle on the singleton instance of LocalBroadcastManager so we can 
        // send broadcasts while the service is running:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel handling and is passed straight to the superclass.
        if (intent != null) {
            final String action = intent.getAction();

            // Only cancel is handled here; every other action is left for the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels a loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so a load, expand and save never overlap; each either
     * returns early or sets a final status and broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status goes to LOADING before the filename is checked, so even a rejected request is
            // visible through getStatus.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                /* Load the playlist file: */
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing entirely.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // Don't expect filename to be empty.
                if ("".equals(filename) || (filename == null)) {
                    // Status is set before broadcasting because broadcastError copies the current
                    // status into EXTRA_STATUS.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It leaves LOADING if
                // the loader was cancelled or failed.
                final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                // Checked after loading, because a cancel can arrive from the main thread during
                // the load. A cancel wins even when a playlist was read.
                if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // Reported through BROADCAST_ERROR with CANCELLED_LOADING, not through
                    // BROADCAST_PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is static, so it outlives this service instance within
                        // the same process.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the id and filename; the playlist itself is fetched
                        // through getCurrentPlaylist.
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist, so a load or an earlier expand must have run
                // in this process.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    // With no playlist there is no id, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;

                // All four resource IDs must be supplied. The default 0 names no resource, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag set and a non-empty filename. A null filename passes this
                // test; savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = (!"".equals(expandedPlaylistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips reading the resources and building
                // the expander altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // playlist is known to be non-null here, since the null case returned above.
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs so that a cancel from
                        // onStartCommand can reach it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);
                        if (playlistExpander != null) {
                            // The four arrays are read in this order and passed to expand in the
                            // same order; a missing ID throws here before any expansion starts.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander constructor takes only id and title, so the remaining
                            // metadata is copied over here to keep it on the expanded playlist.
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.activityClassName = playlist.activityClassName;
                            // expand returns an object whose build yields the finished playlist; a
                            // null result leads to ERROR_EXPANDING below.
                            expandedPlaylist = playlistExpander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any result, which is then reported as
                // CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {  // If cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null)  {
                    // EXPANDED is set before the cache update and broadcast so that the status
                    // read from preferences already shows the result.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Replace the cached copy of the playlist:
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this, a later ACTION_SAVE writes the expanded playlist rather than
                        // the loaded one.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // The filename is the same EXTRA_FILENAME read earlier, which here names
                        // the destination file, not a source.
                        savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                    }
                }
                else {
                    // Covers a null Resources or a null result from build, reported with the
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the last load or expand left in currentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                // The filename is not checked here; savePlaylist rejects a null or empty one.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or expanded, currentPlaylist is null and the save
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel a load or expansion that is still running; a save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader
                        .isRunning()) {
                    // Sets the loader's state directly, the same way onStartCommand cancels it.
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander
                    .isRunning()) {
                playlistExpander.cancel();
            }
        }
        // The superclass call comes last, after both workers have been marked cancelled.
        super.onDestroy();
    }

    /**
     * Returns a playlist only if loading succeeded and its age is within the limit; a limit of 0
     * or less accepts any age. With the one-day default, a file stamped 25 h ago has ageMillis
     * 90,000,000 > 86,400,000, gives STALE and returns null. A timestamp in the future also counts
     * as STALE while a limit applies.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        // Created before open so that onStartCommand can mark it cancelled while the file is being
        // read.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before the load so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                // open may throw FileNotFoundException or IOException, handled by the catches
                // below.
                playlistLoader.open(this, filename);
                
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long ageMillis = now - playlistLoader.timestamp;
                        // maxPlaylistAgeMillis comes from createLoadIntent as 0, which always
                        // takes the first branch.
                        if ((maxPlaylistAgeMillis <= 0) || 
                            ((ageMillis >= 0) && 
                             (ageMillis <= maxPlaylistAgeMillis))) {
                            // The playlist is read only after the age test passes, so a stale file
                            // is opened but never parsed.
                            playlist = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Write playlist thru to cache:
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
                // A cancelled or failed load returns null here with the status still LOADING.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // The stack trace is printed, and only the status tells callers what went wrong.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after one of the exceptions above.
        return null;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // These checks run before SAVING is set again, so a rejected save from ACTION_SAVE goes
        // from SAVING straight to ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets onDestroy see the saving loader, and the SAVING status
            // keeps it from being cancelled there.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    // write may throw IOException, which turns into ERROR_SAVING and an error
                    // broadcast.
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast carries only the filename, not the playlist id.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the persisted copy are updated together; broadcasts read the field.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that a broadcast sent right after this call sees the new
        // status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Mirrors broadcastError but without a status extra; SAVED is implied by the action.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * name is always STATUS in this class, the key getStatus reads back.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Null filename or playlistId values are left out of the intent rather than added as extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field at send time, so callers must set the status before calling.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Delivered to local receivers registered for BROADCAST_ERROR.
        broadcastManager.sendBroadcast(i);
    }
}
