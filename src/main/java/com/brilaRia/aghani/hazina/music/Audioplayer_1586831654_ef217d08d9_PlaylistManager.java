/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, keeps
 * the result in a static current playlist, and reports each outcome through local broadcasts.
 * onHandleIntent sends LOAD requests to loadPlaylist, EXPAND requests to expandPlaylist
 * (optionally followed by savePlaylist), and SAVE requests to savePlaylist. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can query
 * it through the static readStatus helpers. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it flags the active PlaylistFile or PlaylistExpander so the worker's checks
 * abort.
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

import static com.brilaRia.aghani.hazina.music.PlaylistStatus.*;

public class Audioplayer_1586831654_ef217d08d9_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; LOAD and a successful EXPAND replace it, while
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the in-flight file and expander so that onDestroy and a cancel request, both on the
	 * main thread, can reach the work running on the worker thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	private final static String ACTION_BASE = "com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager";
	private final static String EXTRA_BASE = "com.brilaRia.aghani.hazina.music.PlaylistManager";
	private final static String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private final static String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private final static String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private final static String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
	private final static String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Receivers can match broadcast actions by this prefix, for example ACTION_BASE +
	 * ".broadcast.ERROR". Extra keys use the shorter EXTRA_BASE, so they cannot be built from this
	 * prefix.
	 */
	public static String getActionPrefix() { return ACTION_BASE + '.'; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	public Audioplayer_1586831654_ef217d08d9_PlaylistManager() {
		super("Audioplayer_1586831654_ef217d08d9_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish; other file work is cancelled
		if (status != PlaylistStatus.SAVING) {
			if(storage != null && (storage.isRunning() || storage.isPending()))
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect while an
		// earlier intent is still inside onHandleIntent. The cancel intent is still passed to
		// super and later reaches onHandleIntent as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if(storage != null)
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Both null and "" end the load with ERROR_LOADING before any file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation is checked after the file work, so a cancel that arrives during
				// open or read discards whatever was read.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers STALE, NOT_FOUND, ERROR_LOADING, or a storage that was
				// cancelled or failed without an exception (status then stays LOADING);
				// EXTRA_STATUS tells receivers which case applied.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is assigned before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist;
				// Copies the static reference once so that a concurrent setCurrentPlaylist cannot
				// change the input partway through expansion.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlistToExpand.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The save needs both the flag and a non-empty name. For example, "" gives false
				// whatever the flag says. A null name passes this test and is then rejected by
				// savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(destinationFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else
					playlist = (playlistToExpand != null ? expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionResId, trackTypesResId) : null);

				// The expander's own cancelled state is checked after expand returns, catching a
				// cancel issued while the arrays were being processed.
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist switches to
					// it.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING;
					// while it is SAVING, onDestroy leaves the write running.
					if (saveAfterExpanding)
						savePlaylist(playlist, destinationFilename);
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever the static playlist holds when this intent is handled, which may
				// be the result of an earlier LOAD or EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Validates the inputs, writes through a PlaylistFile, and then records and broadcasts the
	 * outcome. An error broadcast carries only the filename, never a playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);

		// Replaces the shared field so that cancel and onDestroy target this write rather than a
		// previous load.
		storage = new Playlist.PlaylistFile(playlist);
		if (storage == null) return;

		try {
			storage.write(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Builds an expander keyed by the source playlist's id and name, feeds it four parallel string
	 * arrays from resources, and copies the remaining metadata across. It is stored in the field
	 * so that cancellation can reach it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) {
		Resources resources = getResources();
		if(resources == null) return null;
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if(expander == null) return null;

		String[] files = resources.getStringArray(filesResID);
		String[] titles = resources.getStringArray(titlesResID);
		String[] descriptions = resources.getStringArray(descriptionsResID);
		String[] trackTypes = resources.getStringArray(trackTypesResID);

		expander.description = playlist.description;
		expander.author = playlist.author;
		expander.category = playlist.category;
		expander.artwork = playlist.artwork;
		expander.activityClassName = playlist.activityClassName;

		return expander
				.expand(files, titles, descriptions, trackTypes)
				.build();
	}

	/**
	 * These read the persisted status, so any component can call them without a running service
	 * instance. They return the last value written by setStatus even after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status == LOADING || status == EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status == SAVING || status == EXPANDING; }

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = UNKNOWN;
		// The file name must match putStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);

		if (prefs != null) {
			if(prefs.contains("STATUS"))
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * The field supplies EXTRA_STATUS for broadcasts in this instance, and the preference serves
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus playlistStatus) { status = playlistStatus; putStatus("STATUS", playlistStatus); }

	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when they are
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Opens the file, rejects it when its timestamp falls outside the age limit, then reads the
	 * playlist and notifies AudioService. It returns null on every path except a fresh read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		storage = new Playlist.PlaylistFile();
		if (storage == null) return null;

		try {
			long currentTimeMilliseconds = System.currentTimeMillis();
			storage.open(this, filename);
			long diff;

			if (!storage.isCancelled() && !storage.hasFailed()) {
				diff = (currentTimeMilliseconds - storage.timestamp);

				// Worked example: with a limit of 86400000 and a timestamp 90000000 ms old, diff
				// exceeds the limit and the result is STALE. A timestamp in the future (diff < 0)
				// is also stale. A limit of 0 or less skips this check entirely.
				if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
					setStatus(STALE);
					return null;
				}

				Playlist playlist = storage.readPlaylist(this);
				setStatus(FRESH);

				// AudioService receives the playlist here, before onHandleIntent runs its
				// cancellation check.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return null;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586831654_ef217d08d9_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so loads started
		// through this intent accept a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
}
