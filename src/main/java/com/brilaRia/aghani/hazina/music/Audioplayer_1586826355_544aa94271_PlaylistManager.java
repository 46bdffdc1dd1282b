/*
 * Turns LOAD, EXPAND, SAVE and CANCEL intents into work on a playlist, and reports each result
 * twice: as a status name committed to private shared preferences, and as a local broadcast
 * carrying a file name, playlist id or status. LOAD reads a saved JSON playlist through a
 * PlaylistFile and rejects it when it is older than the allowed age. EXPAND builds a new playlist
 * from four resource arrays through a PlaylistExpander, hands it to AudioService and may then save
 * it. SAVE writes the current playlist. onStartCommand and onDestroy run on the main thread and
 * onHandleIntent runs on the worker thread, and they share the status, the fileLoader and expander
 * fields and the static current playlist, which is how a cancel reaches work already in flight.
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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences, so other components can poll it through
 * readStatus, and every outcome is announced by a local broadcast.
 */
public class Audioplayer_1586826355_544aa94271_PlaylistManager extends IntentService {
	
	/**
	 * Builds an explicit intent aimed at this service; nothing runs until the caller passes it to
	 * startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent= new Intent(ACTION_LOAD, null, context, Audioplayer_1586826355_544aa94271_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus default_status= PlaylistStatus.UNKNOWN;
		// This is the same file and key that saveStatus commits to, so the answer is the last
		// status any instance stored, even after the service has stopped.
		SharedPreferences preferences= context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences!=null && preferences.contains(SHARED_STATUS)) {
			return PlaylistStatus.valueOf(preferences.getString(SHARED_STATUS, default_status.name()));
		}
		else
			return default_status;
	}
	
	
	/**
	 * This is based only on the stored status, not on whether the service is alive: a process that
	 * ended mid-load leaves LOADING stored until the next request overwrites it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status= readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	
	/**
	 * EXPANDING also counts here, because an EXPAND with the save extra ends by calling
	 * savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status= readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	

	/**
	 * STALE, SAVED, EXPANDED and every error or cancelled status all count as not expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status= readStatus(context);
		return status==PlaylistStatus.EXPANDING;		
	}
	
	
	/**
	 * IntentService gives this name to its background worker thread.
	 */
	public Audioplayer_1586826355_544aa94271_PlaylistManager() {
		super("Audioplayer_1586826355_544aa94271_PlaylistManager");
	}


	/**
	 * Every action and broadcast name starts with this prefix, so receivers outside the class can
	 * build their filters from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	
	/**
	 * Static, so the playlist is shared by every instance and outlives the service. The broadcast
	 * helpers set it before they send.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist= playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intent is handled, so the broadcast helpers use it without a null
		// check.
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a LOAD or EXPAND that
	 * is already running. Once set, cancelRequested stays true for this instance, so any later
	 * LOAD or EXPAND it handles ends as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action= intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested= true;
				
				// A load that has already passed its own checks is still caught afterwards,
				// because onHandleIntent tests this state before reporting a result.
				if (fileLoader!=null)
					fileLoader.state= Playlist.PlaylistFile.LoaderState.CANCELLED;
				
				// cancel() makes the expander's loops stop at their next check and makes its
				// build() return null.
				if (expander!=null)
					expander.cancel();

				// After stopSelf the service is destroyed, and onDestroy cancels any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		// Handing the intent on queues it for onHandleIntent; this includes CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader is marked cancelled.
		if (status!=PlaylistStatus.SAVING) {					
			if (fileLoader!=null && (fileLoader.isPending() || fileLoader.isRunning())) 
				fileLoader.state= Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
	
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is 24 * 3600 * 1000 = 86,400,000 ms.
				long max_age_millisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				
				// A null or empty name goes to the ERROR_LOADING branch, so loadPlaylist is only
				// ever given a real name.
				if (filename!=null && !"".equals(filename)) {					
					Playlist loaded_playlist= loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as cancel arrived is reported as an error, not as loaded.
					if (cancelRequested || (fileLoader!=null && fileLoader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded_playlist !=null) {
						// The LOADED broadcast carries no status; readStatus returns FRESH at this
						// point.
						broadcastLoaded(loaded_playlist, filename);
					}
					else {
						// A null result means loadPlaylist has already stored the reason (STALE,
						// NOT_FOUND or ERROR_LOADING), and broadcastNotLoaded sends it as
						// EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand= currentPlaylist; // in case currentPlaylist changes
				if (playlistToExpand!=null) {
					// Kept so error broadcasts can still name the playlist.
					String currentPlaylistId= playlistToExpand.id;
						
					// A missing extra leaves 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int files_resid= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_resid= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_resid= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_resid= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename= intent.getStringExtra(EXTRA_FILENAME);						
					// An empty filename never saves. A null filename can still request a save,
					// which savePlaylist then reports as ERROR_SAVING.
					boolean save_after_expanding= "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					// This stays null unless the expander runs to a successful build, and null
					// selects the error branch below.
					Playlist expanded_playlist= null;
					// cancelRequested is read only once, before any array is read; a cancel after
					// this point is seen through expander.isCancelled further down.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returns without building anything, so currentPlaylist and AudioService
						// keep the previous playlist.
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						if (playlistToExpand!=null) {
							Resources resources= getResources();
							if (resources!=null) {
								// The expander is stored in the field before expand runs, so
								// onStartCommand and onDestroy can cancel it from the main thread.
								expander= new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander!=null) {
									// The four arrays are indexed together up to the length of
									// files, so each of the other three must have at least as many
									// entries.
									String[] files= resources.getStringArray(files_resid);
									String[] titles= resources.getStringArray(titles_resid);
									String[] descriptions= resources.getStringArray(descriptions_resid);
									String[] trackTypes= resources.getStringArray(trackTypes_resid);
									// Only these five fields carry over. The id and name go
									// through the constructor, and the shuffle and repeat modes,
									// current index and playback state start at their defaults.
									expander.description= playlistToExpand.description;
									expander.author= playlistToExpand.author;
									expander.category= playlistToExpand.category;
									expander.artwork= playlistToExpand.artwork;
									expander.activityClassName= playlistToExpand.activityClassName;
									// build() returns null when the expansion failed or was
									// cancelled, which leads into the branches below.
									expanded_playlist= expander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					
					// As in LOAD, the cancel test comes before the result, so a list that finished
					// just as the cancel arrived is still reported as cancelled.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expanded_playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);											
						// AudioService receives the expanded playlist, which also becomes
						// current in broadcastExpanded.
						AudioService.onPlaylistExpanded(expanded_playlist);
						broadcastExpanded(expanded_playlist, expanded_playlist.id);
						// The save runs after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save_after_expanding)
							savePlaylist(expanded_playlist, filename);
					}
					else {
						// This is reached when a feed could not be read or getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// There was no current playlist to expand, so the error broadcast carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);						
					broadcastError(null, null);					
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when the request is handled. With no playlist
				// or no filename the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when it is FRESH; every other outcome stores its status and returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// A new loader is made for every load and kept in the field, so a cancel on the main
		// thread can flag it while open() runs.
		fileLoader= new Playlist.PlaylistFile();
		Playlist playlist= null;
		if (fileLoader!=null)
			try {
				// Taken before the load, so age is measured from the start of the request.
				// Example: with the 86,400,000 ms limit, a loadedAt 25 hours earlier gives
				// 90,000,000 > 86,400,000, so the playlist is STALE.
				long now= System.currentTimeMillis();					
				fileLoader.open(this, filename);
				// When the loader was cancelled, the status stays LOADING here, and onHandleIntent
				// then stores CANCELLED_LOADING.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					// cancelled or failed: nothing to build
				}
				else {
					long age= now - fileLoader.timestamp;
					// A negative age means loadedAt lies after now; that also counts as stale
					// while a limit is set.
					if (max_age_millisecs>0 && (age<0 || age>max_age_millisecs)) {
						// The method returns null, so the caller broadcasts NOT_LOADED carrying
						// status STALE.
						setStatus(PlaylistStatus.STALE);										
					}
					else {
						// readPlaylist builds the list from the JSON that open() already parsed; a
						// malformed entry throws IOException and ends as ERROR_LOADING below.
						playlist= fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file lands here rather than in the next catch because this catch comes
				// first; FileNotFoundException is an IOException.
				setStatus(PlaylistStatus.NOT_FOUND);						
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	
	/**
	 * Any failure, including a null playlist, an empty filename or an IOException, ends as
	 * ERROR_SAVING with an error broadcast. fileLoader is replaced so onDestroy sees the saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved= false;
		
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			// SAVING is repeated for the EXPAND path, whose status is still EXPANDED when it gets
			// here.
			setStatus(PlaylistStatus.SAVING);
			
			fileLoader= new Playlist.PlaylistFile(playlist);
			if (fileLoader==null)
				return;
			try {
				fileLoader.write(this, filename);
				// saved is set only after write returns, so a throw leaves it false and leads to
				// the error branch below.
				saved= true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Broadcasts read this field for EXTRA_STATUS, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status= status;
		saveStatus(SHARED_STATUS, status);
	}
	
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences= getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);					
		if (preferences!=null) {
			SharedPreferences.Editor editor= preferences.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();						
			}
		}
	}
	
	
	/**
	 * The stored status goes out as EXTRA_STATUS. The file name and id are added only when known,
	 * so receivers must allow either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);			
	}


	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The playlist must be non-null; onHandleIntent calls this only after checking.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);			
	}
	
	
	private void broadcastExpanded(Playlist playlist, String id) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);			
	}

	
	/**
	 * This carries the status that loadPlaylist stored, such as STALE or NOT_FOUND, so receivers
	 * can tell why nothing was loaded.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);							
	}


	/**
	 * The SAVED broadcast carries only the file name; the status at this point is SAVED.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);			
	}


	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The preferences file that holds the single STATUS key, which setStatus writes and readStatus
	 * reads.
	 */
	private final static String SHARED_PREFERENCES_NAME= "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager";
	private final static String SHARED_STATUS= "STATUS";
	
	/**
	 * getActionPrefix exposes this prefix so other components can match the actions and
	 * broadcasts.
	 */
	private final static String ACTION_PREFIX= "com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.";
	private final static String ACTION_LOAD= ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
	
	// extras use a shorter prefix than actions and broadcasts
	private final static String EXTRA_PREFIX= "com.brilaRia.aghani.hazina.music.PlaylistManager.";
	private final static String EXTRA_FILENAME= EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_STATUS= EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Broadcast actions are the action prefix, then "broadcast.", then the event name.
	 */
	private final static String ACTION_BROADCAST_PREFIX= ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED= ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED= ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED= ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR= ACTION_BROADCAST_PREFIX + "ERROR";
}
