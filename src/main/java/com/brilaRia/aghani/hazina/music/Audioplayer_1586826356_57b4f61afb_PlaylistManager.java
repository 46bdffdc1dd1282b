/*
 * Runs playlist loading, expanding and saving off the main thread as a queued intent service, then
 * reports each outcome by local broadcast. Each action intent is handled in turn by
 * onHandleIntent, which calls loadPlaylist or savePlaylist and finishes with one of the broadcast
 * helpers. Every step's PlaylistStatus is also written to shared preferences, so the static
 * readStatus and is* helpers can check progress from any ContextWrapper. The last loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE requests work on. A
 * CANCEL intent is acted on in onStartCommand, not in the queue, so it can stop an operation that
 * is already running.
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
import java.util.concurrent.TimeUnit;

/**
 * A service to handle asynchronous playlist loading, saving, and
 * expanding.
 */
public class Audioplayer_1586826356_57b4f61afb_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file that holds the persisted status; getActionPrefix also
     * derives from it.
     */
    static final String PREFS_NAME = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
	/**
	 * Static, so it outlives this service instance: it is set after a successful load or expand,
	 * and it is the input of every later EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever PlaylistFile was created last, by loadPlaylist or by savePlaylist, so that a
     * cancel or onDestroy can reach it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.CANCEL";

    private static final String BCAST_PLAYLIST_LOADED =
    	"com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED =
    	"com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED =
    	"com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED =
    	"com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR =
    	"com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.ERROR";

    
    static final String EXTRA_STATUS = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

    	// A max age of 0 makes loadPlaylist skip its age check; an intent without this extra would
    	// instead default to one day.
    	Intent service = new Intent(ACTION_LOAD, null, 
    			context, Audioplayer_1586826356_57b4f61afb_PlaylistManager.class);
    	service.putExtra(EXTRA_FILENAME, filename);
    	service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
        return service;
    }
    
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     * 
     * @param playlist
     * @param filename If null or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	boolean error = false;
    	PlaylistStatus newStatus = PlaylistStatus.SAVED;
    	
		boolean validInput = true;
    	// A null playlist, a null filename or an empty filename all go to ERROR_SAVING and
    	// broadcast an error, without touching any file.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		validInput = false;
    	}

    	if (validInput == false) {
    		error = true;
    		newStatus = PlaylistStatus.ERROR_SAVING;
    	} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel that arrives during the write marks this
			// writer CANCELLED, not an earlier reader.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
			
			try {
				loader.write(this, filename);
    		} catch (IOException e) {
    			e.printStackTrace();
    			error = true;
    			newStatus = PlaylistStatus.ERROR_SAVING;
    		}
    	}
		// The final status is persisted before broadcasting because broadcastError copies the
		// current status into its intent.
		setStatus(newStatus);
		if (error) {
			broadcastError(filename, null);
		} else {
			broadcastPlaylistSaved(filename);
		}
    }

    public Audioplayer_1586826356_57b4f61afb_PlaylistManager() {
        super("Audioplayer_1586826356_57b4f61afb_PlaylistManager");
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect even while
    	// onHandleIntent is busy with another intent.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// The cancel intent is still handed to super below, so it is queued too, but
    			// onHandleIntent does nothing with it.
    			this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startid);

    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
    	// While saving, a pending or running loader is left alone, so a write that has already
    	// started is not marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing max-age extra defaults to one day, 86,400,000 ms.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
            	Playlist loadedPlaylist = null;
            	if (filename != null && !"".equals(filename)) {
                	loadedPlaylist = loadPlaylist(filename, maxAge);
            	}
            	
            	// The outcomes are checked in a fixed order: an empty name is an error, then any
            	// cancel flag wins, and only after that does a null result mean "not loaded". Not
            	// loaded covers stale, missing and unreadable files.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		
            	} else if (cancelled 
            			|| (loader != null && loader.isCancelled()) 
            			|| (this.expander != null && this.expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		
            	} else {
                    if (loadedPlaylist != null) {
                    	setLoadedPlaylist(loadedPlaylist);
                    	broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                    	broadcastPlaylistNotLoaded(filename);
                    }
            	}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			Playlist playlistToExpand = getLoadedPlaylist();
                if (playlistToExpand != null) {
                	String playlistId = playlistToExpand.id;
	            	// Missing resource-id extras default to 0, which is passed on to
	            	// getStringArray unchanged.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	
	            	boolean saveAfterExpanding = false;
	            	// A missing filename is null, not "", so the flag is still read in that case,
	            	// and savePlaylist will then broadcast an error for the null name.
	            	if (!"".equals(saveAsFilename)) {
	            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	
	            	Playlist expandedPlaylist = null;
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	            		return;
	            	} else if (playlistToExpand != null) {
	            		Resources res = getResources();
	                	if (res != null) {
	                		// The expander gets the id and name from the loaded playlist, and the
	                		// metadata fields below are copied across, so only the track list
	                		// comes from the four resource arrays.
	                		expander = new Playlist.PlaylistExpander(playlistToExpand.id,
	                				playlistToExpand.name);
	                		if (expander != null) {
	                			String[] files = res.getStringArray(filesResId);
	                			String[] titles = res.getStringArray(titlesResId);
	                			String[] descriptions = res.getStringArray(descriptionsResId);
	                			String[] trackTypes = res.getStringArray(trackTypesResId);
	                			
	                			expander.description = playlistToExpand.description;
	                			expander.author = playlistToExpand.author;
	                			expander.category = playlistToExpand.category;
	                			expander.artwork = playlistToExpand.artwork;
	                			expander.activityClassName = playlistToExpand.activityClassName;
	                			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	                	}
	            	}
	            	
		        	// Expander cancellation is checked first, so a cancelled expand is never
		        	// reported as expanded, even if build() returned a playlist.
		        	if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	} else if (expandedPlaylist != null) {
		        		// EXPANDED is persisted before the broadcast, so receivers that call
		        		// readStatus see the finished state.
		        		setStatus(PlaylistStatus.EXPANDED);
		                AudioService.onPlaylistExpanded(expandedPlaylist);
		                
		                if (expandedPlaylist != null) {
				        	// This broadcast also replaces the static loaded playlist with the
				        	// expanded one.
				        	broadcastPlaylistExpanded(expandedPlaylist);
		                }
		                // The save runs synchronously on the same worker thread, after the
		                // expanded broadcast, and it sends its own saved or error broadcast.
		                if (saveAfterExpanding) {
			                savePlaylist(expandedPlaylist, saveAsFilename);
		                }
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistToExpand.id);
		        	}

                } else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
            	
    			// savePlaylist sets SAVING again itself; the status set here stays in effect if
    			// validation fails before that point.
    			setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getLoadedPlaylist(), saveAsFilename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
	/**
	 * Each status change is kept in memory for broadcasts and persisted for readers outside this
	 * service.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously on the worker thread, so the status is stored before
    			// the broadcast that follows.
    			editor.commit();
    		}
    	}
	}
	
	public static String getActionPrefix() {
		// Gives PREFS_NAME followed by a dot, for example "...PlaylistManager.".
		return PREFS_NAME + '.';
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		bcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(bcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status sent here is whatever was set last, so callers must set the failure status
		// before calling this method.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		bcast.putExtra(EXTRA_STATUS, status.name());
		bcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_LOADED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		bcast.putExtra(EXTRA_FILENAME, filename);
		// Sends only the playlist id; receivers get the playlist object itself from
		// getLoadedPlaylist.
		bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(bcast);
	}
    
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_EXPANDED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Stores the playlist before the broadcast goes out, so a receiver that calls
		// getLoadedPlaylist gets the expanded version.
		setLoadedPlaylist(expandedPlaylist);
		
		bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
		broadcastManager.sendBroadcast(bcast);
    }

	/*
	 * Gets the current or last playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/*
	 * Loads a playlist file unless it is older than maxAge (no limit if maxAge <= 0).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening the file does not add
				// to the measured age.
				long now = System.currentTimeMillis();

				loader.open(this, filename);
	
				// A cancelled or failed open returns null without a new status, so the status
				// stays LOADING; onHandleIntent then reports a cancel or "not loaded".
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
	    			// For example, with maxAge at one day and a file written two hours ago, age is
	    			// 7,200,000 ms, within 86,400,000 ms, so the file is read and marked FRESH. A
	    			// timestamp in the future gives a negative age, which counts as STALE unless
	    			// maxAge is 0 or less.
	    			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				// doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				// FileNotFoundException is an IOException, so it has to be caught first for a
				// missing file to be reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}

    /*
     * Whether a playlist is currently being expanded.
     */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reads the persisted status, so the answer reflects the last status written by any
		// instance of this service.
		return status == PlaylistStatus.EXPANDING;
	}
    
	/*
	 * Whether a playlist is currently loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// LOADING or EXPANDING counts as busy.
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}

    /*
     * Whether a playlist is currently being saved.
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
}
