/*
 * Runs an audio player screen. It binds to AudioService and AudioCacheService, gets its playlist
 * either from resource arrays or through the playlist manager service, and keeps the track list,
 * seek bar, time labels and play/pause buttons in step with playback. Service news reaches the
 * screen in two ways: local broadcasts handled by the inner receivers, and the audio
 * ServiceConnection, which adopts or hands over the playlist and starts any pending autoplay.
 * Binding and receiver registration happen in onStart and are undone in onStop, so every start
 * rebinds and refinds views. Track context-menu actions go through onContextItemSelected, where
 * ringtone actions first pass write-settings and storage-permission checks. Track info is fetched
 * by a metadata task behind a progress dialog and then shown in a second dialog.
 */
package com.brilaRia.aghani.hazina.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons, the adapter's track-click listener
 * and its context-menu provider. refreshPlaylistView passes this activity to the adapter
 * constructor three times to fill those roles.
 */
public class Audioplayer_1586826355_733ec896c9 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {

	/**
	 * Ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog refreshes it.
	 * These ids only have to differ from each other, because permission request codes travel
	 * through a separate callback.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Each code is stored in pendingRequestCode and also sent as the runtime permission request
	 * code. handleRingtoneRequest and onRequestPermissionsResult map each one back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * In onCreateTrackContextMenu the group id of a menu item names its action, and the item id
	 * carries the playlist index. onContextItemSelected reads both back to choose the action and
	 * the track.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_LIVE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	private static boolean firstRun = true;

	/**
	 * -1 means the default title resource has not been resolved yet. onCreate looks it up once,
	 * and the share paths use it as a fallback title.
	 */
	int defaultTitleId = -1;
	private int toolbarColor;
	/**
	 * The text most recently passed to setTrackTitle, even when no title view existed. Receivers
	 * compare it with the no_track string to decide whether to overwrite the title, and it is
	 * saved in and restored from the instance state.
	 */
	private String statusText;
	/**
	 * Set by audioConnection once the service connects and cleared in onDestroy.
	 * onServiceDisconnected leaves it set, so code that reads it mostly checks for null rather
	 * than relying on serviceBound.
	 */
	private AudioService audioService;

	/**
	 * True while the track-info dialog should be on screen. It is saved across recreation, and the
	 * dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The metadata task now running for the info dialog. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * knows a fetch was under way and loads the playlist with a zero max age.
	 */
	AudioItem pendingTrack;

	/**
	 * Uri of the live stream whose last metadata fetch returned null. differsFromLastBadHtml then
	 * skips fetching it again and shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means no pending request. pendingTrackIndex holds that request's track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, with -1 for none. The service
	 * connection or refreshPlaylistView consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and reused by showToast, so a new message replaces the text of the toast
	 * on screen instead of queueing another.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindRequested is true from any bindService call until onStop unbinds. Together they keep
	 * onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
    		// The binder hands over its service reference, which may be null. Every later step in
    		// this method checks audioService before using it.
    		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		serviceBound = true;
    		// Now that the service is known, the seek bar, times, title and buttons are rebuilt
    		// from its current state.
    		updateCurrentTrackInfo();

    		// If the service is paused on this playlist, the current-time label starts blinking,
    		// as the Paused broadcast would make it do.
    		if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
    			startTimeBlink();
    		}

    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			// If the service already holds a non-empty playlist that isSamePlaylist matches,
    			// the screen adopts the service's instance so its index and state match what is
    			// playing. If the service holds none or an empty one, this screen's playlist is
    			// handed over. A different non-empty service playlist is left alone.
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.isSamePlaylist(servicePlaylist)) {
    					playlist = servicePlaylist;
    					// Each handover or adoption resets the service's start position to 0 and
    					// turns off auto-resume.
    					audioService.startPosition = 0;
    					audioService.setAutoResume(false);

    					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    					if (adapter != null)
    						adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			else {
    				audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
    			}

    			// An explicit track from the launch intent takes priority over a pending autoplay
    			// of track 0. Whichever runs is cleared so the next connection does not replay it.
    			if (autoPlayTrack >= 0) {
    				playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    				autoPlayPending = false;
    			}
    			else if (autoPlayPending) {
    				playTrack(0);
    				autoPlayPending = false;
    			}
    		}

    		updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only the flag is cleared; audioService keeps its last value until onDestroy.
        	serviceBound = false;
        }
    };

	private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
    		cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheBound = true;
    		// Selects the shared cache file first, then asks the service to merge this screen's
    		// own cache file into it. Both file names are fixed strings.
    		cacheService.selectCache("audio_cache.dat");
    		cacheService.requestMerge("Audioplayer_1586826355_733ec896c9_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	cacheBound = false;
        	// Also drops the cache loader, since it depended on the connection.
        	cacheLoader = null;
        }
    };

	private AudioCacheService cacheService;
	private CacheLoader cacheLoader;

	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private Playlist playlist;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private CacheSyncTask cacheTask;

    private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Flipped by the blinker runnable on every tick. Starting from false, the first tick hides the
	 * time, the second shows it, and so on.
	 */
	private boolean blinkVisible = false;
	private View trackInfoView;
	/**
	 * The trackInfo fields are written by fillTrackInfo and read by onPrepareDialog when the info
	 * dialog is shown. trackInfoScrollY holds the scroll offset of the dialog's ScrollView. All of
	 * them are saved in the instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Created with the activity, so runnables posted to it run on that thread. Metadata callbacks
	 * use it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

    /**
     * Blinker calls this runnable repeatedly. Each call shows or hides the current-time label
     * according to blinkVisible and then flips the flag; it does nothing until the label has been
     * looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops by not reposting
     * once playback ends. A position of -1 is written to the bar as -1 while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
    				final int seekPosition = audioService.getPosition();
    				if (seekPosition != -1) {
    					seekBar.setProgress(seekPosition);
    					setCurrentTime(TimeFormatter.format(seekPosition));
    				}
    				else {
    					seekBar.setProgress(seekPosition);
    					setCurrentTime("0:00");
    				}

    				if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressUpdater, 1000L);
    				}
    			}
    		}
    	}
    };

	/**
	 * Handles the audio service's local broadcasts. When no service is bound or the service is on
	 * a different playlist, isPlayingThisPlaylist is false and every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {
				final String newStateString = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
				// The STATE extra must be present and match an AudioService.PlaybackState name exactly, or
				// valueOf throws.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);

				// Maps each playback state to the controls. Preparing and Playing show the pause
				// button and stop blinking, Paused shows play and blinks the time, and Stopped
				// resets the bar and shows play.
				switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// On Stopped, a real title is blanked. A title that already reads the no_track
					// text is kept, so a stopped player does not lose that message.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateCurrentTrackInfo();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
		    	 // The list is redrawn after every state change so rows can show the new state.
		    	 // recyclerView is assumed to have been set in onCreate.
		    	 final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		         if (adapter != null)
		        	 adapter.notifyDataSetChanged();
			}
			else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Defaults to 0 when the extra is absent, which moves the bar to the start and
					// shows 0:00.
					final int seekPos = intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// While the service is stopped and the title holds something other than
					// no_track, incoming non-empty text is replaced with an empty string. A null
					// or empty text always shows no_track.
					boolean skipUpdate = audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track));
					if (skipUpdate) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do on a track change
			}
			else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace the current
	 * one, a failed load falls back to expanding, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the local playlist is replaced: the service is updated only if it
				// has no playlist, or if its playlist matches the old local one.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, so the new playlist inherits the saved or
				// current repeat and shuffle modes instead of those stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager keeps the result in a static slot, which this screen reads directly;
				// a null there leaves the current playlist untouched.
				final Playlist playlist = Audioplayer_1586826355_733ec896c9_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audioplayer_1586826355_733ec896c9.this.playlist = playlist;
					Audioplayer_1586826355_733ec896c9.this.playlist.repeatMode = repeatMode;
					Audioplayer_1586826355_733ec896c9.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over to the new
					// list. When updateService is true, the setPlaylist call below repeats the
					// handover.
					syncServicePlaylist(Audioplayer_1586826355_733ec896c9.this.playlist);

					refreshPlaylistView();
					updateModeIndicators();
					// A freshly loaded playlist is written back through the manager.
					// setLoadedPlaylist in savePlaylist makes this list the one saved.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(Audioplayer_1586826355_733ec896c9.this.playlist);
						audioService.startPosition = 0;
					}

					updateCurrentTrackInfo();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the tracks are expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption as a load, except the list is not saved here because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// animation stops even when no playlist came back.
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audioplayer_1586826355_733ec896c9_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audioplayer_1586826355_733ec896c9.this.playlist = playlist;
					Audioplayer_1586826355_733ec896c9.this.playlist.repeatMode = repeatMode;
					Audioplayer_1586826355_733ec896c9.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audioplayer_1586826355_733ec896c9.this.playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(Audioplayer_1586826355_733ec896c9.this.playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();

			}
			else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs the STATUS extra to be an exact PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			final String action = intent.getAction();

			if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache state of each track in line with the player and the cached files.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, services and recycler view the task reads. doInBackground
		 * reads them off the UI thread, and onPostExecute reads recyclerView back on it.
		 */
		Audioplayer_1586826355_733ec896c9 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {

			// Becomes true whenever a cache entry's flag or state is written, so onPostExecute
			// redraws the list only when something moved.
			boolean changed = false;
			final Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null) {
				// Network availability and download permission are sampled once per run and
				// applied to every track.
				final boolean networkAvailable = NetworkState.isAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// A track counts as current only when the service is playing this playlist.
					// Otherwise every track is compared with the empty item returned by
					// AudioItem.empty().
					final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentTrackFromService = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						final boolean trackIsCurrent = item.matches(currentTrackFromService);
						if (activity.cacheService.contains(uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A downloaded mark stays only while the network is available and while its
							// cached file still exists on disk. Otherwise it is cleared.
							if (cacheItem.downloaded) {
								if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState cacheState = cacheItem.state;
							// When downloads are allowed, queued items are requested again, but only
							// when they are downloadable and not live.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !trackIsCurrent)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's state is written from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped service leaves the
						// entry as it is.
						if (playingThisPlaylist && trackIsCurrent) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setState(
										uri,
										activity.audioService.isStreaming()
												? CacheItem.CacheState.STREAMING
														: CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Same loop without the service: only the downloaded flag and the DOWNLOADED
					// state are reconciled, and playback states are left alone.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						if (activity.cacheService.contains(uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Without a service only the downloaded flag and state are reconciled.
							// Items in any other state are skipped.
							if (cacheItem.downloaded) {
								if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							// This is reached only after setDownloaded or setState above, since both
							// unchanged cases leave the loop early with continue.
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object object) {
			// The background result is a Boolean. The list is redrawn only when the run was not
			// cancelled and at least one entry changed.
			final Boolean changed = (Boolean)object;
			final boolean cancelled = isCancelled();
			if (!cancelled) {
				if (changed && activity.recyclerView != null) {
			    	 final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			         if (adapter != null) {
			        	 adapter.notifyDataSetChanged();
			         }
				}
			}
		}
	}



	@Override
	protected void setContentView() {
		final int layout = R.layout.audio_main;
		// Every player screen shares the audio_main layout; the controls are filled into its
		// ViewStub in onCreate.
		setContentView(layout);
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The base class must run first so the content view exists for every findViewById below.
        super.onCreate(savedInstanceState);

		// onStart registers the receivers through this manager, so it must be set before onStart
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1586826355_733ec896c9_activity_title);

		// The music controls are inflated from a ViewStub. If inflation yields no view, the stub
		// is hidden so it takes no space.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id from their own layout.
			controls.setInflatedId(View.NO_ID);
	        View inflatedControls = controls.inflate();
	        if (inflatedControls == null) {
	        	controls.setVisibility(View.GONE);
	        }
		}

		// The play and pause buttons are looked up only when still null, because
		// updatePlayPauseButtons caches the same fields.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}


		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that row changes do not resize the list itself. The
        // linear layout manager is kept for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the title id as not yet resolved.
        if (defaultTitleId == -1) {
        	defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);
        }


        boolean gettingTrackInfo = false;
        // Restores the track-info dialog data, the status text, and the refresh-action flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// A saved pending track means a metadata fetch was under way. gettingTrackInfo then
        	// forces the playlist to be reloaded with no age limit.
        	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null) {
        		gettingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		final Intent intent = getIntent();
		if (intent != null) {
        	// Track to play as soon as both the playlist and the service are ready; -1 when the
        	// intent has no AutoPlayTrack extra.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

        autoPlayPending = false;

        // When the manager is idle, this start decides where the playlist comes from: expandable
        // playlists are loaded through the manager, and others are built right away from resource
        // arrays.
        if (!Audioplayer_1586826355_733ec896c9_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1586826355_733ec896c9_track_types,
					R.array.Audioplayer_1586826355_733ec896c9_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The limit is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms. It drops to 0 while
				// an info dialog is showing or a fetch is pending.
				final long MAX_AGE_MILLISECS = !showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0;
				loadPlaylist(MAX_AGE_MILLISECS);
			}
			else {
				// Non-expandable playlist: it is built in place from the four resource arrays,
				// with the saved modes and this class name, and shown at once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1586826355_733ec896c9/playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audioplayer_1586826355_733ec896c9_track_files,
						R.array.Audioplayer_1586826355_733ec896c9_track_titles,
						R.array.Audioplayer_1586826355_733ec896c9_track_descriptions,
						R.array.Audioplayer_1586826355_733ec896c9_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();

				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
        }
        else {
        	// The manager is busy. Expandability is recomputed only on a fresh start, since a
        	// recreated activity restored it above. An ongoing expansion restarts the refresh
        	// animation.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this,
            			R.array.Audioplayer_1586826355_733ec896c9_track_types,
            			R.array.Audioplayer_1586826355_733ec896c9_track_files);
				needRefreshAction = playlistExpandable;
        	}

        	if (Audioplayer_1586826355_733ec896c9_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
        	}
        }

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(Audioplayer_1586826355_733ec896c9.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	// The display rotation is recorded in lastRotation when the screen is created.
    	final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}

        // -1 means no palette colour yet, so the accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }


	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audioplayer_1586826355_733ec896c9_activity_title); }

	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }



	@Override protected boolean isDetailActivity() { return false; }

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


    /**
     * The parent screen counts as reachable when the shared checker accepts this activity for the
     * "material" style.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }


	/**
	 * The user comes back from the write-settings screen. The result code is ignored and
	 * canWriteSettings is asked directly. When allowed, a stored ringtone request resumes;
	 * otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			boolean allowed = canWriteSettings();

			if (allowed) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport controls. Play and pause act only when the service is bound. Prev and next ask the
	 * service to move when it is playing this playlist, and otherwise move only the local playlist
	 * cursor.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {

			// Hands over this playlist and asks the service to play the playlist's current index,
			// or 0 without a playlist. Player type 0 matches the type sent when binding.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_733ec896c9");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					// Without this playlist in the service, previous only moves the local cursor.
					// The list is redrawn so the highlighted row follows.
					playlist.previous();

			    	 final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			         if (adapter != null)
			        	 adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

			         final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			         if (adapter != null)
			        	 adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF on each tap, showing a toast for
			// the new mode.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a dialog the first time its id is shown. The progress dialog is removed after each
	 * fetch, so it is built afresh each time; the info dialog is kept and refilled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				final String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()  {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the metadata task and
						// forgets the pending track, so a late result does not open the info
						// dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		case SHOW_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
        		final int trackInfoLayout = R.layout.audio_track_info;
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(trackInfoLayout, null);


				dialog = new AlertDialog.Builder(this)
				   .setTitle(R.string.track_info_dialog_title)
				   .setView(trackInfoView)
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   	@Override
					   	public void onClick(DialogInterface dialog, int which) {
					   		showingTrackInfo = false;
					   	}
				   	})
				   	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					   	@Override
				        public void onCancel(DialogInterface dialog) {
				    		showingTrackInfo = false;
					   	}
			   })
			   .create();
			   break;
		default:
			   dialog = super.onCreateDialog(id);
			   break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar when enabled and removed from the menu
		// otherwise.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. An animation asked for before the
		// menu existed (startProgressWhenReady) starts now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument variant finishes the menu with the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Only a valid index gets a menu. The header is the track title, or a generic title when
		// the item is null, in which case no track-info entry is added.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when the device has phone telephony, since
			// setRingtoneFromTrack would refuse it otherwise.
			if (ringtoneEnabled) {
				if (isTelephonyAvailable()) {
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the banner into the same container onCreate used, once the base class signals a
		// delayed ad load.
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Audioplayer_1586826355_733ec896c9.this, contentAdLayout);
	}


	@Override
	public void onDestroy() {

		// Cancels any metadata fetch and drops service and pending-track references before the
		// activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:

			// The list position is saved before expanding, so the view can scroll back after the
			// refreshed list arrives.
			saveListPosition();

			expandPlaylist();

			Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586826355_733ec896c9");

			handled = true;
			break;

		// The shuffle items change the mode but leave handled false, so the base class also
		// receives the selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat items need a playlist; without one the selection goes on to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share:
	    	String shareBody = "";
	    	// With a loaded track, the share text is the service's now-playing text, unless it is
	    	// the no_track placeholder, followed by the track's uri when the track is remote.
	    	// Without one it is built from the playlist's current item, and with nothing at all
	    	// from the default title.
	    	if (audioService != null && audioService.isTrackLoaded()) {
	        	String currentItem = audioService.getNowPlayingText();
	    		if (currentItem != null && currentItem.length() > 0 && !currentItem.equals(getString(R.string.no_track))) {
			    	shareBody = getString(R.string.listening_to, currentItem);
	    		}
	        	final AudioItem audioItem = audioService.getCurrentItem();
	    		if (audioItem != null && audioItem.isRemote()) {
	    			if (shareBody.length() > 0) {
	    				shareBody += " ";
	    			}
			    	shareBody += audioItem.uri;
	    		}
	    	}
	    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareBody = buildNowPlayingText(playlist.getCurrentItem());
	    	}

	    	if (shareBody.length() == 0) {
    			shareBody = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
	    	}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(shareIntent);

			handled = true;
        	break;
        case R.id.stop:
        	if (audioService != null) {
        		final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(serviceIntent);
        	}
			handled = true;
			break;

        default:
			break;
		}
		// Items handled here return true; all others go to the base class.
		return !handled ? super.onOptionsItemSelected(item) : true;
	}

	@Override
	public void onPause() {

		super.onPause();
		// The scroll position and playback snapshot are saved on every pause, so
		// restoreListPosition can return to them later.
		saveListPosition();

		// retainingInstance is reset on pause; it is true only between
		// onRetainCustomNonConfigurationInstance and the next pause.
		retainingInstance = false;
	}

	/**
	 * Scrolls to the saved first row, or row 0 when nothing was saved. The preferences are private
	 * to this activity.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example during layout; row 0 is saved instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editPrefs = prefs.edit();
				if (editPrefs != null) {
					editPrefs.putInt("listIndex", index);
					if (playlist != null) {
						// The playlist's playback state name and current index are stored
						// alongside the scroll row, in the same per-activity preferences.
						editPrefs.putString("playerState", playlist.playbackState.name());
						editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editPrefs.commit();
				}
			}
		}
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case SHOW_TRACK_INFO:
    		if (showingTrackInfo && trackInfoView != null) {
    			final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
    	        if (titleText != null) {
    	        	// An empty or null title shows the track_has_no_title string instead of a
    	        	// blank line.
    	        	final String noTrackInfo = trackInfoTitle != null && trackInfoTitle.length() > 0
    	        							? trackInfoTitle
    	        							: getString(R.string.track_has_no_title);

    	        	  titleText.setText(noTrackInfo);
    	        }

    	        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    	        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
    	        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    	        // Each optional section (heading, line and text) is shown or hidden as a group, so
    	        // an empty field leaves no stray heading.
    	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    	        	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
    	        	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
    	        	if (artistText != null) {
    	        		artistText.setText(trackInfoArtist);
    	        		artistText.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
    	        	if (artistLine != null) artistLine.setVisibility(View.GONE);
    	        	if (artistText != null) artistText.setVisibility(View.GONE);
    	        }

    	        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    	        final View albumLine = trackInfoView.findViewById(R.id.album_line);
    	        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    	        	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
    	        	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
    	        	if (albumText != null) {
    	        		albumText.setText(trackInfoAlbum);
    	        		albumText.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
    	        	if (albumLine != null) albumLine.setVisibility(View.GONE);
    	        	if (albumText != null) albumText.setVisibility(View.GONE);
    	        }

    	        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    	        final View yearLine = trackInfoView.findViewById(R.id.year_line);
    	        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
    	        	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
    	        	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
    	        	if (yearText != null) {
    	        		yearText.setText(trackInfoYear);
    	        		yearText.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
    	        	if (yearLine != null) yearLine.setVisibility(View.GONE);
    	        	if (yearText != null) yearText.setVisibility(View.GONE);
    	        }

    	        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    	        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    	        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    	        	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
    	        	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
    	        	if (shoutcastText != null) {
    	        		shoutcastText.setText(trackInfoShoutcast);
    	        		shoutcastText.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
    	        	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
    	        	if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
    	        }

    	        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    	        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    	        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    	        	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
    	        	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
    	        	if (descriptionText != null) {
    	        		descriptionText.setText(trackInfoDescription);
    	        		descriptionText.setVisibility(View.VISIBLE);

        		        // The scroll is posted so it runs after the dialog has laid out its text.
        		        // Otherwise scrollTo on an unmeasured view would not reach the saved
        		        // offset.
        		        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        		        if (scrollView != null) {
					        scrollView.post(new Runnable() {
					             @Override
					             public void run() {
					                scrollView.scrollTo(0, trackInfoScrollY);
					             }
					        });
        		        }
    	        	}

    	        }
    	        else {
    	        	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
    	        	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
    	        	if (descriptionText != null) descriptionText.setVisibility(View.GONE);
    	        }
    		}
        	break;
        case GETTING_TRACK_INFO:
    		// A live stream is fetched as HTML metadata, unless its uri failed last time, in which
    		// case empty metadata is shown at once. An asset is read through its file descriptor,
    		// and anything else through its uri as a file.
    		final AudioItem item = pendingTrack;
    		if (item != null) {
    			final boolean isLive = item.type.isLiveStream();
    			if (isLive) {
    				if (differsFromLastBadHtml(item.uri)) {
        				pendingTrack = item;
	    				TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
	    					@Override public void onMetadataTaskComplete(final StreamMetadata metadata) {
	    						// A null result marks this uri as bad, so the next request for the
	    						// same stream skips the network fetch.
	    						if (metadata == null) lastBadHtml = item.uri;
	    						showTrackInfo(item, metadata);
	    					}
	    				};
	    				final HtmlMetadataTask httpTask = new HtmlMetadataTask(trackInfoListener);
	    	        	trackInfoTask = httpTask;
	    				httpTask.execute(new String[] { item.uri });
    				}
    				else {
	    				showTrackInfo(item, StreamMetadata.empty());
    				}
    			}
    			else {
    				pendingTrack = item;
    				TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
    					@Override public void onMetadataTaskComplete(final StreamMetadata metadata) {
    						showTrackInfo(item, metadata);
    					}
    				};

    				if (item.isAsset()) {
    					final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
    		        	trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder joined to the track uri. For
							// example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the uri alone.
							String asset = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor assetFd = getAssets().openFd(asset);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
				        	trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO);
										final String infoUnknown   = getString(R.string.track_no_metadata);
										final String infoBufferingError  = getString(R.string.media_player_error_detected);
										final String infoMessage = infoUnknown + System.getProperty("line.separator") + infoBufferingError;
										showToast(infoMessage);
									}
								});
							}
							return;
						}
    				}
    				else {
	    				final FileMetadataTask fileTask = new FileMetadataTask(trackInfoListener);
	    	        	trackInfoTask = fileTask;
	    				fileTask.execute(new String[] { item.uri });
    				}
    			}
    		}
    		else {
	    		// No pending track, for example after cancelling, so the progress dialog is
	    		// removed and the same no-metadata toast is shown.
	    		if (handler != null) {
	    			handler.post(new Runnable() {
	    				@Override
	    				public void run() {
	    		    		removeDialog(GETTING_TRACK_INFO);
	    					final String infoUnknown   = getString(R.string.track_no_metadata);
	    					final String infoFileError = getString(R.string.media_player_error_detected);
	    					final String infoMessage = infoUnknown + System.getProperty("line.separator") + infoFileError;
	    					showToast(infoMessage);
	    				}
	    			});
	    		}
    		}
    		break;
        default:
        	break;
        }

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu items that match the current modes each time the
		// menu is about to show.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem checkMenuItem = subMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem checkMenuItem = subMenu.findItem(itemId);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			// The granted permission resumes the request that handleRingtoneRequest stored. The
			// request code selects the RingtoneManager type, and pendingTrackIndex selects the
			// track.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingTrackIndex holds the track index saved by handleRingtoneRequest. The
				// ringtone type comes from the request code.
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The stored request is cleared after every result, granted or not, including codes handed
		// to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the user returns to an expandable playlist, the manager's status decides: an
		// expanded list is expanded again, and a saved one is reloaded if no older than one day
		// (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.refresh();

	        PlaylistStatus status = Audioplayer_1586826355_733ec896c9_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
    			final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    			loadPlaylist(MAX_AGE_MILLISECS);
        	}
		}

	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{

		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch is saved so onCreate can tell a metadata request was interrupted.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
	    }

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {

		super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start. The bind intent carries the START action and player type 0, and
		// BIND_AUTO_CREATE creates the service when it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final String audioAction = "com.brilaRia.aghani.hazina.music.audio.action.START";
			final Intent startIntent = new Intent(audioAction, null, this, AudioService.class);
			startIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

	    // Each receiver is created and registered only when the field is null. onStop unregisters
	    // it and sets the field back to null, so every start registers exactly one instance.
	    if (audioServiceReceiver == null) {
		    IntentFilter iFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
		    iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
			    broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
		    }
	    }

	    if (ringtoneReceiver == null) {
		    IntentFilter iFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
		    iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
			    broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
		    }
	    }

	    if (playlistReceiver == null) {
		    IntentFilter iFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    iFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.broadcast.ERROR");
		    iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
			    broadcastManager.registerReceiver(playlistReceiver, iFilter);
		    }
	    }


	    // Refreshes the controls from whatever the service already reports, before any broadcast
	    // arrives.
	    updateCurrentTrackInfo();
	}

	@Override
	public void onStop() {

		super.onStop();

		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audioplayer_1586826355_733ec896c9_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled. onPostExecute then sees isCancelled and skips the
		// redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService runs for every binding asked for, connected or not; calling it without one
		// throws.
		if (bindRequested) {
	    	unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
    	}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title view and seek bar are dropped. setTrackTitle and updateCurrentTrackInfo
		// find them again after the next start.
		trackTitleView = null;
		seekBar = null;

		// The refresh animation is collapsed and its deferred start cleared, so the next menu
		// creation does not restart it.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {

		// -1 means no swatch colour. The title colour is still applied, and -1 there means derive it
		// from the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Builds share text from an item. For example, title "Song", artist "A", album "B" and no year
     * give "Song (A, B)". A remote item then gets a space and its uri appended, an item without a
     * title falls back to its uri, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
    	String nowPlayingText = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			final String album = item.album;
    			final String artist = item.artist;
    			final String year = item.year;

    			final boolean haveArtist = artist != null && artist.length() > 0;
    			final boolean haveAlbum = album != null && album.length() > 0;
    			final boolean haveYear = year != null && year.length() > 0;

    			if (haveArtist || haveAlbum || haveYear) {
    				title += " (";

    				if (haveArtist) {
	    				title += artist;
	    				if (haveAlbum) {
	    					title += ", " + album;
	    				}
	    				if (haveYear) {
	    					title += ", " + year;
	    				}
    				}
    				else if (haveAlbum) {
        				title += album;
        				if (haveYear) {
        					title += ", " + year;
        				}
    				}
    				else if (haveYear) {
    					title += year;
    				}
    				title += ")";
    			}
    			nowPlayingText = title;
    			if (item.isRemote()) {
    				String url = item.uri;
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += url;
    			}
    		}
    		else {
	    		final String uri = item.uri;
	    		if (uri != null && uri.length() > 0) {
	    			nowPlayingText = item.uri;
	    		}
    		}
    	}

		return getString(R.string.listening_to, nowPlayingText);

    }

	@Override
	public void onTrackSelected(int trackPosition) {
		// A negative position means no row was hit, so nothing is played or logged.
		if (trackPosition < 0) {
			return;
		}
		playTrack(trackPosition);

	    Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_733ec896c9");
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
	 * at once and the request cleared. If not, a rationale dialog may come first, and then the
	 * permission is requested with the same code, so onRequestPermissionsResult can map it back.
	 */
	private void handleRingtoneRequest(final int requestCode, final int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackPosition;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionValue = ContextCompat.checkSelfPermission(this, permission);
		boolean needsPermission = permissionValue != PackageManager.PERMISSION_GRANTED;
		if (!needsPermission) {
			switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		}
		else {
			final boolean needsPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (needsPermissionRationale) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The code read here is pendingRequestCode at click time, which holds
							// the request stored above unless something cleared it meanwhile.
							ActivityCompat.requestPermissions(
									Audioplayer_1586826355_733ec896c9.this,
		                            new String[]{permission},
		                            pendingRequestCode);
							break;
						// Cancel, or any other button, drops the stored request so a later
						// permission result cannot act on it.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
                        new String[]{permission},
                        requestCode);
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		// The request is kept as in handleRingtoneRequest. OK opens the system write-settings
		// screen, and onActivityResult picks up under REQUEST_CODE_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri opens the write-settings page for this app itself rather
					// than the general list.
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	// The same listener answers both buttons; it tells them apart by the button index.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23), writing system settings needs no per-app grant, so this is
		// always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index that onCreateTrackContextMenu passed to menu.add; the
		// group id names the action.
		final int index = item.getItemId();

		// -1 is not a track index, so the item is left to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// Opens the progress dialog. Its onPrepareDialog starts the metadata fetch for
		// pendingTrack.
		if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem itemSelectedObject = playlist.getItem(index);
				if (itemSelectedObject != null) {
					pendingTrack = itemSelectedObject;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}

    	Intent intent = null;
    	boolean trackPlay = false;

    	switch (groupId) {

		case CONTEXT_MENU_GROUP_RINGTONE:
			// Each sound type needs two grants in turn: write-settings access first, through the
			// system screen if missing, then the storage permission in handleRingtoneRequest.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(PERMISSION_REQUEST_SET_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					handleRingtoneRequest(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
		        if (this.playlist != null) {
			        AudioItem itemSelectedObject = this.playlist.getItem(index);
			        if (itemSelectedObject != null) {
			        	String shareBody = buildNowPlayingText(itemSelectedObject);
			        	if (shareBody.length() == 0) {
			        		shareBody = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
			        	}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			        }
			        else {
			        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        }
		        }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }

	            if (shareIntent != null) {
					startActivity(shareIntent);
	            }
			}
			break;

        // Download and play: builds a PendingIntent that asks AudioService to play this index. It
        // carries the playlist id, the manager prefix, the title, and a PendingIntent that reloads
        // the saved playlist. The cache service fires it once the download is done.
        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
	            AudioItem selectedItem = playlist.getItem(index);
            	if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
	    			final int requestId = RequestCodes.next();

	    			final Playlist playlist = this.playlist;
	    			final String trackTitle = selectedItem.title;

	            	final Intent callIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY", null, this, AudioService.class);
	    			callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", index);
	    			callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);

	    			if (playlist != null) {
	    				callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID", playlist.id);
	    			}

	    			callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586826355_733ec896c9_PlaylistManager.getActionPrefix());
	    			if (trackTitle != null && !trackTitle.isEmpty()) {
	    				callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", trackTitle);
	    			}

	                final Intent reloadIntent = Audioplayer_1586826355_733ec896c9_PlaylistManager.createLoadIntent(
	                		this,
	                		"Audioplayer_1586826355_733ec896c9_playlist.json");
	                callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT",
	                		PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

	    			final PendingIntent playIntent = PendingIntent.getService(this, requestId, callIntent, 0);

	    			if (playIntent != null) {
	    				if (cacheService != null) {
			                // With the cache service bound, it is called directly. Otherwise a
			                // DOWNLOAD intent carrying the same uri and autoplay PendingIntent
			                // starts it.
			                cacheService.download(selectedItem.uri, false, true, playIntent);
	    				}
	    				else {
	                		final Intent serviceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                		serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selectedItem.uri);
	        				serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
	                		serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT", playIntent);
	                		startService(serviceIntent);
	    				}
	    				trackPlay = true;
	    			}
	    			else {
	        			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    			}
    			}
            }
			break;
        }

        case CONTEXT_MENU_GROUP_DOWNLOAD: {
            if (playlist != null) {
	            AudioItem selectedItem = playlist.getItem(index);
            	if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            		// Without the cache service bound, the download goes out as an intent, which
            		// is started after the switch; otherwise it is queued directly.
            		if (cacheService == null) {
            			intent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            			intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selectedItem.uri);
            			intent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
            		}
            		else {
            			cacheService.enqueueDownload(selectedItem.uri);
            		}
            	}
            }
            break;
        }

        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
            if (playlist != null && cacheService != null) {
	            AudioItem selectedItem = playlist.getItem(index);
        		if (selectedItem != null) {
        			cacheService.cancelDownload(selectedItem.uri);
        		}
            }
			break;
        }

		case CONTEXT_MENU_GROUP_PLAY:
		case CONTEXT_MENU_GROUP_PLAY_LIVE:
			playTrack(index);
			trackPlay = true;
			break;

		case CONTEXT_MENU_GROUP_PAUSE:
			// Pause and stop act only when the chosen row is the service's current track on this
			// playlist. Other rows do nothing.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
        		audioService.setAutoResume(false);
        		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;

		case CONTEXT_MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
        		audioService.setAutoResume(false);
        		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;

		case CONTEXT_MENU_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the service's current track, restart seeks to 0. In both branches the
				// entry's stored cache progress is reset to 0 when the cache service is bound.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
            		audioService.setAutoResume(false);
            		audioService.seekTo(0);
            		if (cacheService != null) {
	    				cacheService.setProgress(playlist.getUri(index), 0);
            		}
            		changed = true;
				}
				else if (cacheService != null) {
    				cacheService.setProgress(playlist.getUri(index), 0);
    				changed = true;
				}

				if (changed) {
	    			// Redrawn only when a seek or a progress reset actually took place.
	    			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                    adapter.notifyDataSetChanged();
				}
			}
			break;

        case CONTEXT_MENU_GROUP_DELETE_FILE: {
            if (playlist != null) {
	            final AudioItem selectedItem = playlist.getItem(index);
            	if (selectedItem != null) {
            		// Deleting a cached file works the same way as downloading: a direct call when
            		// the cache service is bound, and otherwise a DELETE intent started after the
            		// switch.
            		if (cacheService == null) {
	            		intent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            		intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selectedItem.uri);
            		}
            		else {
            			cacheService.deleteCachedFile(selectedItem.uri);
            		}
            	}
            }
			break;
        }

        default:
        	return super.onContextItemSelected(item);
		}

    	// Intent-based actions from the cases above are started once here.
    	if (intent != null) {
    		startService(intent);
    	}

		if (trackPlay) {
			Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_733ec896c9");
		}

        return true;
	}


	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, restores the
	 * scroll position, then runs any autoplay. For autoplay, the service must be stopped, or
	 * paused on another playlist; && binds tighter than ||.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			int layout = R.layout.audio_list_row_audioplayer_1586826355_733ec896c9;
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layout));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    			final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
        			playTrack(autoPlayTrack);
    			}
				autoPlayTrack = -1;
			}
    		else if (autoPlayPending) {
    			final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
    				playTrack(0);
    			}
    		}
			// autoPlayPending is cleared whenever a playlist and a service are present.
			autoPlayPending = false;
    	}
	}


	/**
	 * These preferences are named by a fixed string rather than per activity, so the saved repeat
	 * and shuffle modes are shared by every screen that uses this name.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.brilaRia.aghani.hazina.music.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {

		// The saved preference always wins. loadSavedRepeatMode returns non-null whenever
		// preferences exist, since it falls back to OFF, so the playlist and service values matter
		// only if preferences are null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored string is not an exact RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final String mode = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// As with repeat, a missing key yields SEQUENTIAL, and a stored string that is not a
			// ShuffleMode name throws.
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		return shuffleMode;
	}

	/**
	 * Asks the playlist manager to expand the tracks from the resource arrays, then save the
	 * result to the JSON file. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING, and both stop the animation started here.
	 */
	private void expandPlaylist() {

		final Intent callIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1586826355_733ec896c9_PlaylistManager.class);

		// The manager is seeded with a playlist carrying id, modes and activity class before the
		// service starts. The expanded tracks come back with PLAYLIST_EXPANDED.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1586826355_733ec896c9/playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audioplayer_1586826355_733ec896c9_PlaylistManager.setLoadedPlaylist(builder.build());

		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586826355_733ec896c9_track_files);
		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586826355_733ec896c9_track_titles);
		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586826355_733ec896c9_track_descriptions);
		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586826355_733ec896c9_track_types);

		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586826355_733ec896c9_playlist.json");

		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(callIntent);

		startRefreshAnimation();
	}

	/**
	 * The shuffle mode is stored under the key "PLAYLIST_MODE", not "SHUFFLE_MODE"; changing
	 * either key string loses the saved mode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";



	/**
	 * The manager loads the saved JSON playlist and reports PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. A max age of 0 is passed whenever a track-info dialog was showing or
	 * pending.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		final Intent callIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.LOAD", null, this, Audioplayer_1586826355_733ec896c9_PlaylistManager.class);
		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586826355_733ec896c9_playlist.json");
		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(callIntent);
	}

	private void savePlaylist() {
		final Intent callIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_733ec896c9.PlaylistManager.action.SAVE", null, this, Audioplayer_1586826355_733ec896c9_PlaylistManager.class);
		callIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586826355_733ec896c9_playlist.json");
		// The manager saves the playlist from its static slot, so this screen's playlist is placed
		// there before the service starts.
		Audioplayer_1586826355_733ec896c9_PlaylistManager.setLoadedPlaylist(playlist);
		startService(callIntent);
	}

	// Hands the freshly loaded playlist to the service, keeping the track it is on.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				// When the lists differ but are the same playlist, the service's current track is
				// located in the new list. The current index is used if it still points at that
				// track; otherwise the search is by item, then by uri. A track that is not found
				// leaves the new list's index as it was.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right state,
				// and is then handed to the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// May run from a task callback, so only the fields are cleared here. The dialog work is
		// posted to the handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
		    		removeDialog(GETTING_TRACK_INFO);
		    		fillTrackInfo(item, metadata);
					// The scroll offset is reset so a new track's info opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
				}
			});
		}
	}

	private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// With real metadata, the title gets two line breaks and the stream's song title appended,
		// when there is one. The listener block lists online or offline status, current and unique
		// listeners, peak and maximum listeners, and bitrate.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String nl = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + nl + nl + metadata.getSongTitle()
					: item.title;
			trackInfoShoutcast =
					getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ nl +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners) +
					nl +
					getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) +
					nl +
					getString(R.string.metadata_max_listeners,
							metadata.maxListeners) +
					nl +
					getString(R.string.metadata_bitrate,
							metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always set to empty, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SEQUENTIAL sets the shuffle icon in the secondary colour. SHUFFLE only recolours the
			// current icon with the accent colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			    break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {

		// The local list is shuffled when the mode becomes SHUFFLE. The service's list is changed
		// separately below.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service list is shuffled separately only when there is no local playlist or it
			// does not share our order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// The mode is persisted with commit, a synchronous write, so getShuffleMode reads it
			// back at once.
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

		// The service gets the new mode through setRepeatMode, and the local playlist gets its
		// field set, so both agree before the preference is saved.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {

		boolean isPlayingList = false;

		if (audioService == null || playlist == null) {
			return isPlayingList;
		}

		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			isPlayingList = true;
		}

		return isPlayingList;
	}

	/**
	 * A cached file counts only when the cache service is bound, the name is non-empty and the
	 * file exists in the service's cache folder.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getCacheFolder(), fileName).exists();
	}

	/**
	 * Looks up the seek bar again on each call. When the service plays this playlist, it sets the
	 * maximum, position, times and title from the service and restarts the progress updater while
	 * playing. Otherwise it shows a disabled empty state with the no_track title.
	 */
	private void updateCurrentTrackInfo() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet, or the current
					// status is empty or the no_track placeholder, so a stopped-state blank title
					// is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					final int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Only user drags seek, and only while the
				// service is on this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
	    	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.notifyDataSetChanged();
	        }
		}
	}

	/**
	 * Resets the bar and current time to zero, finding the bar if onStop cleared the field.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The time label is looked up lazily and kept. Until it exists the blinker does nothing and
	 * stopTimeBlink returns early.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink() {
		// Blinking stops only once the label exists, and the label is forced visible so a stop
		// during the hidden phase does not leave it blank.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is stored in
	 * startProgressWhenReady and replayed when the menu is built.
	 */
	private void startRefreshAnimation() {
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while playing this playlist. In every other case the play
		// button shows, so exactly one of the two is visible.
		final boolean showingPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(final int trackIndex) {

		if (playlist != null) {
			// The playlist's current index is moved first, so setPlaylist below hands the service
			// a list already pointing at this track.
			playlist.setCurrentIndex(trackIndex);
		}

    	 final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         // The item comes from the adapter, not the playlist. With no adapter or no item at that
         // position, nothing is sent.
         final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
    		audioService.setAutoResume(false);

			final Intent callIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			callIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", trackIndex);

			startService(callIntent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// Without a binding, the play intent is also used to bind. When the connection
			// arrives, onServiceConnected refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(callIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
		        updateCurrentTrackInfo();
			}
		}
	}

	private void setTrackTitle(final String value) {
		// statusText is stored even when no title view exists yet, so the text can be saved and
		// shown later.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	private void applyThemeColors(int paletteAccentColor) {

		// -1 asks for the accent colour from the toolbar theme. If that theme attribute is
		// missing, the accent keeps its current value. The secondary colour is then derived from
		// the accent, or equals it when there is no theme.
		if (paletteAccentColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				paletteAccentColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, toolbarTheme));
				this.accentColor = paletteAccentColor;
			}
		}
		else {
			this.accentColor = paletteAccentColor;
		}

		secondaryColor = this.accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, theme), this.accentColor);
		}


		ImageView playPauseButton = (ImageView)findViewById(R.id.play);
		if (playPauseButton != null) {
			playPauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		playPauseButton = (ImageView)findViewById(R.id.pause);
		if (playPauseButton != null) {
			playPauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(this.accentColor);
		}
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(this.accentColor);
		}
		ImageView img = (ImageView)findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		}
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(this.accentColor);
		}
	}

	private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {

		// Checked in this order: external storage must be mounted, the index must be valid, the
		// item must not be a live stream, and a ringtone needs telephony. Only then does
		// SetRingtoneService get the item, folder and type.
		if (!isExternalStorageMounted()) {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				}
				else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
				}
				else {
					final Intent callIntent = new Intent(this, SetRingtoneService.class);
					callIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", item);
					callIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					callIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(callIntent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; otherwise any phone type
        // other than NONE counts.
        return telephonyMgr == null ? true : telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only the three RingtoneManager types used here have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneTypeValue) {
		int resourceId = 0;

		switch (ringtoneTypeValue) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneTypeValue);
		}
		final String value = getString(resourceId);
		return value;
	}

	private boolean differsFromLastBadHtml(String url) {
		// A null url never counts as new, so no fetch starts for it.
		boolean isNew = url != null
				&& !url.equals(lastBadHtml);
		return isNew;
	}

	private void showToast(String message) {
		// Null or empty messages are ignored. Otherwise the one stored Toast is created on first
		// use and then given new text and shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audioplayer_1586826355_733ec896c9.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

}
