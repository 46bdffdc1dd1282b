/*
 * Lists a playlist of audio tracks and controls AudioService: button and menu actions become
 * start-service intents, and the bound service's state is mirrored in play/pause buttons, a seek
 * bar, time labels and the title. A playlist is built from resource arrays or, when expandable,
 * loaded and expanded by the playlist manager service, whose local broadcasts replace the
 * playlist, push it into the service and refresh the adapter. onStart binds the service and
 * registers the receivers and onStop undoes both, so broadcasts reach the screen only between
 * those calls. Shuffle and repeat modes persist in preferences; context-menu groups drive
 * per-track sharing, track info, downloads and ringtones.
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
import android.graphics.Color;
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
 * Implements the click handler for the control buttons registered in onCreate and both
 * AudioListAdapter callback interfaces; refreshPlaylistView passes this activity to the adapter's
 * constructor for them.
 */
public class Audioplayer_1586831654_ef217d08d9 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {

	// Fields

	private static boolean sFirstLaunch = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached, using the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	private int toolbarColor;

	/**
	 * Starts as Color.WHITE, which onCreate treats as not yet resolved and replaces with
	 * DefaultTitleHelper's id; the share actions pass it to DefaultTitleHelper.getTitle when no
	 * track text is available.
	 */
	int defaultTitleId = Color.WHITE;


	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
	 * null because it is unset until the connection completes. Once synced, its playlist may be
	 * the very object held in the playlist field.
	 */
	private AudioService playbackService;
	/**
	 * When this is null, the download and delete handlers send the same request to
	 * AudioCacheService as a start-service intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;


	/**
	 * Remember which ringtone-type action (1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu group ids) and which track wait for a permission answer; -1 in either means
	 * nothing is pending. Both return to -1 once the action runs, is declined or its dialog is
	 * cancelled.
	 */
	private int pendingActionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused, so each new message replaces the text of the
	 * same toast instead of stacking separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
	 * with the instance state and compared against the no_track string to decide whether the title
	 * may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Tint for the main controls and the title and time text; applyToolbarColor replaces it from
	 * the toolbar swatch or theme and derives accentIconColor, which tints the shuffle and repeat
	 * indicators in their inactive look.
	 */
	private int iconColor = 0xdfffffff;
	private int accentIconColor = iconColor;

	/**
	 * bindRequested becomes true as soon as bindService is called, serviceBound only once
	 * onServiceConnected runs; onStart binds only when both are false, and onStop unbinds whenever
	 * a bind was requested and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate both the context-menu entries and their handlers; with the values set here only the
	 * share and track-info entries are added to a track's menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * True when the track resource arrays describe an expandable playlist; it decides whether the
	 * playlist comes from the manager service, is saved in onStop and is reloaded in onRestart,
	 * and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both a service and a playlist exist; onServiceConnected and
	 * refreshPlaylistView clear it once used, so playback starts at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private boolean showShareAction = true;

	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private CacheLoader cacheLoader;

	// Receivers

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver playbackReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	// Views

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Re-found in each refreshPlayerControls and nulled in onStop; progressRunnable posts itself
	 * again only while this is non-null, so the once-a-second updates end when the activity stops.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * When both buttons exist, updatePlayPauseButtons keeps exactly one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Dialogs

	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset. showingTrackInfo is true while that dialog
	 * is meant to be up; its OK button and cancel clear it.
	 */
	private View trackInfoView;
	/**
	 * Track whose information is being fetched while progress dialog 3 is up; saved as a
	 * parcelable so a recreated activity still knows which item to fetch when dialog 3 is prepared
	 * again.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed; a later info request for the same
	 * uri shows empty metadata at once instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts shown by track-info dialog 2; setTrackInfo fills them, onPrepareDialog reads them, and
	 * they travel with trackInfoScrollY through the saved instance state so a recreated dialog
	 * shows the same content and scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Toolbar

	private MenuItem refreshMenuItem;        // non-null when showing
	/**
	 * True when the refresh spinner was requested before the toolbar menu existed;
	 * onCreateOptionsMenu then starts it. needRefreshAction decides whether the refresh item is
	 * kept in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Service connections

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the shared ServiceBinder type whose reference yields the service
			// instance; controls are refreshed at once so they reflect whatever the service is
			// already doing.
			playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();
			// A service already paused on this playlist makes the elapsed time blink, as the
			// Paused state broadcast would.
			if (playbackService != null && isPlayingCurrentPlaylist()
					&& playbackService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && playbackService != null) {
				Playlist currentPlaylist = playbackService.getPlaylist();
				// An idle service without tracks adopts this playlist, starting from the beginning
				// without resuming an earlier position.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					playbackService.setPlaylist(playlist);
					playbackService.startPosition = 0;
					playbackService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {       // update from service
					// Adopting the service's instance shares its current index and state with the
					// list, so the adapter is switched to it too.
					playlist = currentPlaylist;
					playbackService.startPosition = 0;
					playbackService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// An explicit AutoPlayTrack from the launching intent wins over autoPlayPending.
				// Both are cleared so playback starts only once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are refreshed after the playlist may have been replaced; the modes come from
			// preferences first, then the playlist or the service.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playbackService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	// Handlers

	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	// Listeners & callbacks

	/**
	 * Connection to the {@link AudioCacheService}.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The shared catalog file is selected before the merge of this screen's own catalog
			// file is requested.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Cache catalog files
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestMerge("Audioplayer_1586831654_ef217d08d9_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrackAt(position);
		Analytics.logEvent("Audio", "Play", "Audioplayer_1586831654_ef217d08d9");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the track position as its item id and the group id as the action, which
		// onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info. An invalid position adds nothing.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			// group 6: track info
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Setting a ringtone is offered only on devices that hasTelephony accepts.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	// Blinks the current time while playback is paused
	private Blinker titleBlinker = new Blinker(new Runnable() {
		// Each tick applies titleVisible and then flips it; starting from false, the first tick
		// hides the elapsed time and the next shows it again. stopTitleBlink forces it visible
		// afterwards.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	private boolean titleVisible = false;
	/**
	 * Refreshes the seek bar and elapsed time and reposts itself every 1000 ms while the service
	 * is playing; it ends when the service or seek bar is null or playback stops, and
	 * refreshPlayerControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (playbackService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = playbackService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					// A position of -1 from the service means none is known, so the time label
					// shows 0:00.
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (playbackService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// AndromoActivity overrides (that aren't lifecycle event handlers)

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1586831654_ef217d08d9_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// Color.WHITE means no swatch colour: the toolbar colour and control background stay
		// unchanged, and applyToolbarColor then derives the icon tint from the theme instead of
		// the swatch title colour.
		if (swatchColor != Color.WHITE) {
			this.toolbarColor = swatchColor;
			// Update media control background
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call super
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Activity Lifecycle Overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here because onStart registers the three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1586831654_ef217d08d9_activity_title);

		// The control strip is inflated from a stub; with NO_ID the inflated root keeps the id
		// from its own layout, and a failed inflate hides the stub.
		ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
		if (mediaControls != null) {
			mediaControls.setLayoutResource(R.layout.music_controls);
			mediaControls.setInflatedId(View.NO_ID);
			if (mediaControls.inflate() == null) {
				mediaControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached; the six control buttons all route to
		// onClick, which dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// This local flag starts false and also turns true when a pending info fetch was restored;
		// together with the field it sets the playlist load's maximum age to 0 below.
		boolean showingTrackInfo = false;
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultTitleId == Color.WHITE) {
			defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);
		}

		// Keys mirror those written in onSaveInstanceState; a restored status text is shown at
		// once rather than waiting for the service.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) {
				showingTrackInfo = true;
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
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; a non-negative index is played once the service and
			// playlist are both ready, in onServiceConnected or refreshPlaylistView, and is then
			// reset to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Refresh playlist
		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent; expandability is
		// recomputed only on a fresh start, since a recreated activity restored it from saved
		// state, and the spinner runs only for an expansion.
		if (Audioplayer_1586831654_ef217d08d9_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586831654_ef217d08d9_track_types, R.array.Audioplayer_1586831654_ef217d08d9_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1586831654_ef217d08d9_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// With nothing in progress, an expandable playlist is requested from the manager and
			// arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise it is built here
			// synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586831654_ef217d08d9_track_types, R.array.Audioplayer_1586831654_ef217d08d9_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// show data for 24 hours before refreshing
				long maxAgeMilliSecs = 86400000L;
				// but not when restoring a track info dialog
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAgeMilliSecs = 0;
				}
				requestPlaylistLoad(maxAgeMilliSecs);
			} else {
				// Create the playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Same id string and mode sources as the builder in expandPlaylist, so both ways
				// of producing this playlist carry the same id.
				playlistBuilder.id = "Audioplayer_1586831654_ef217d08d9/playlist_6";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audioplayer_1586831654_ef217d08d9_track_files,
					R.array.Audioplayer_1586831654_ef217d08d9_track_titles, R.array.Audioplayer_1586831654_ef217d08d9_track_descriptions, R.array.Audioplayer_1586831654_ef217d08d9_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = this.getClass().getName();
				playlist = playlistBuilder.build();
				// Creates the adapter; if the service is not yet bound, pending auto-play waits
				// for onServiceConnected.
				refreshPlaylistView();
			}
		}

		// Use the volume keys to control audio stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
		// Rotation at creation goes into displayRotation, which stays -1 if no display is
		// returned.
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// White asks applyToolbarColor for the theme-derived tint until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 3 is the indeterminate progress shown while track info is fetched, 2 is
		// the info view itself; any other id goes to the superclass.
		Dialog dialog = null;
		switch (id) {
			case 3: // progress while getting track info
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch, forgets the item and
						// removes the cached dialog, so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2: // track info
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it each time dialog 2 is
				// shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
		// The share action is pinned to the toolbar when enabled and removed from the inflated
		// menu otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is non-null only while the refresh item exists, which
		// startRefreshSpinner relies on; a spinner requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the radio entry matching the current modes each time the menu opens; any
				// repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as set when the menu
		// was built; an id of -1 or an unknown group is passed to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Ringtone actions need two grants: write-settings, checked here, and then
						// storage permission inside setAudioAsWithPermission. Without
						// write-settings the user is first sent to the system screen, and
						// onActivityResult resumes the action.
						if (canWriteSettings()) {
							setAudioAsWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAudioAsWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAudioAsWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String stringToSet = buildNowPlayingText(audioItem);
								if (stringToSet.length() == 0) {
									stringToSet = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToSet);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Records the track and opens progress dialog 3; onPrepareDialog for
							// that id starts the metadata task that later replaces it with dialog
							// 2.
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), because PendingIntents whose intents differ
							// only in extras would otherwise match and be reused. The PLAY intent
							// carries the track, the playlist id and a nested playlist-load
							// PendingIntent, and is handed to the cache service with the download
							// request.
							int token = RequestCodes.next();
							String title = audioItem.title;
							Intent replyIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY", null, this, AudioService.class);
							replyIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", trackIndex);
							replyIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								replyIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID", playlist.id);
							}
							replyIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586831654_ef217d08d9_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								replyIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", title);
							}
							Intent loadIntent = Audioplayer_1586831654_ef217d08d9_PlaylistManager.createLoadIntent(this, "Audioplayer_1586831654_ef217d08d9_playlist.json");
							replyIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, token, replyIntent, 0);
							if (pendingIntent != null) {
								// Without a bound cache service the same download is requested
								// through a start-service intent carrying the PLAY PendingIntent
								// as its autoplay intent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent i = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", audioItem.uri);
									i.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
									i.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(i);
								}
								Analytics.logEvent("Audio", "Play", "Audioplayer_1586831654_ef217d08d9");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent i = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15: // play track
					playTrackAt(trackIndex);
					Analytics.logEvent("Audio", "Play", "Audioplayer_1586831654_ef217d08d9");
					break;
				case 16: // pause
					if (playbackService != null && playlist != null) {
						// Pause, stop and rewind act only when the chosen row is the current track
						// of the playlist the service is playing.
						if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							playbackService.startPosition = 0;
							playbackService.setAutoResume(false);
							Intent i = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
							startService(i);
						}
					}
					break;
				case 17: // stop
					if (playbackService != null && playlist != null) {
						if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							playbackService.startPosition = 0;
							playbackService.setAutoResume(false);
							Intent i = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
							startService(i);
						}
					}
					break;
				case 18: // rewind to start
					if (playbackService != null && playlist != null) {
						if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							playbackService.startPosition = 0;
							playbackService.setAutoResume(false);
							// Rewinding the current track seeks the service to 0 and resets the
							// cached progress; for any other track only the cached progress is
							// reset, and only when a cache service is bound.
							playbackService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);

								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19: // delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent i = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Every key here is read back in onCreate; the scroll offset is written only while the info
	 * dialog is showing, otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section (artist, album, year, trackInfoShoutcast, description)
				// hides its heading, divider and text when its value is null or empty and shows
				// them otherwise; a missing title shows the track_has_no_title text instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has laid out the
								// filled text; the offset is restored only when the description
								// section is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case 3:
				// Chooses the metadata source: live streams use HtmlMetadataTask unless their uri
				// failed last time, assets use AssetMetadataTask on a descriptor opened from the
				// app's assets, and other tracks use FileMetadataTask on the uri. Each route ends
				// in showTrackInfo or an equivalent posted runnable that removes dialog 3 and
				// shows dialog 2.
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (differsFromLastBadHtml(item.uri)) {
							pendingInfoItem = item;
							HtmlMetadataTask task = new HtmlMetadataTask(new TrackInfoCallback() {
								@Override
								public void onMetadataTaskComplete(StreamMetadata metadata) {
									if (metadata == null) { error(item, 0); return; }
									showTrackInfo(item, metadata);
								}

								public void error(AudioItem wantedItem, int errorCode) {
									// Remembering the failed uri lets differsFromLastBadHtml skip
									// the next fetch for the same stream.
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onMetadataTaskComplete(StreamMetadata metadata) {
								if (metadata == null) { error(item, 0); return; }
								showTrackInfo(item, metadata);
							}

							public void error(AudioItem wantedItem, int errorCode) {
								showTrackInfo(item, StreamMetadata.empty());
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the track uri:
								// folder "music" and uri "a.mp3" give "music/a.mp3", while a null
								// or empty folder leaves "a.mp3".
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								task.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											setTrackInfo(item, StreamMetadata.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed in a posted runnable
					// rather than during this prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		// Shuffle choices set handled to false so the superclass also receives them; repeat
		// choices count as handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String stringToSet = "";
				// Share text prefers the service's now-playing text unless it is empty or the
				// no_track placeholder, and appends the uri of a remote item: title "Song" on a
				// remote item yields the listening_to text for "Song", a space and the uri.
				// Without a loaded track the current playlist row is described, and empty text
				// falls back to the default title.
				if (playbackService != null && playbackService.isTrackLoaded()) {
					String title = playbackService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						stringToSet = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = playbackService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (stringToSet.length() > 0) {
							stringToSet = stringToSet + " ";
						}
						stringToSet = stringToSet + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					stringToSet = buildNowPlayingText(currentItem);
				}
				if (stringToSet.length() == 0) {
					stringToSet = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToSet);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				// This action only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so
				// refreshPlaylistView can restore it.
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586831654_ef217d08d9");
				break;
			case R.id.stop:
				if (playbackService != null) {
					Intent i = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
					startService(i);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start with a START intent; BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected completes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playerStartIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.START", null, this, AudioService.class);
			playerStartIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
			bindService(playerStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so an onStart after onStop registers it afresh.
		if (playbackReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playbackReceiver = new AudioServiceReceiver();
			if (playbackReceiver != null) {
				broadcastManager.registerReceiver(playbackReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Before the bind completes the service is null, so the controls show the idle state here.
		refreshPlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status re-expands, a
		// SAVED status reloads from the saved file, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audioplayer_1586831654_ef217d08d9_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// show data for 24 hours before refreshing
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
			// Request 50 is the write-settings screen opened by requestWriteSettingsPermission; on
			// return a granted setting continues to the storage-permission step with the
			// remembered action, and a refusal forgets it.
			case 50: // write settings permission
				if (canWriteSettings()) {
					if (pendingActionType != -1 && pendingTrackIndex != -1) {
						setAudioAsWithPermission(pendingActionType, pendingTrackIndex);
					}
				} else {
					pendingActionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audioplayer_1586831654_ef217d08d9_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only after a requested bind; both flags are reset so the next onStart binds
		// again.
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (playbackReceiver != null) {
			broadcastManager.unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so later updates look them up again; a null seekBar also stops
		// progressRunnable from reposting.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Perform actions necessary because we're shutting down completely.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		playbackService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row, the playback state and the current track are stored on
		// every pause; restoreListPosition later scrolls back to that row.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Listener Overrides

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// Hands the service this playlist and starts its current track, or track 0 when
				// there is no playlist.
				if (playbackService != null) {
					playbackService.setPlaylist(playlist);
					playbackService.startPosition = 0;
					Intent i = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
					i.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
					startService(i);
					Analytics.logEvent("Audio", "Play", "Audioplayer_1586831654_ef217d08d9");
				}
				break;
			case R.id.pause:
				if (playbackService != null) {
					Intent i = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
					startService(i);
				}
				break;
			case R.id.stop:
				if (playbackService != null) {
					Intent i = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
					startService(i);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist the request goes to the service; otherwise
				// only the selected track moves in the local playlist and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
				break;
		}
	}

	// Broadcast Receivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	/**
	 * Handles playback broadcasts only while the service plays this activity's playlist, keeping
	 * the controls, title and row states in step with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button, resets the position to 0:00 and takes the
					// new title from the service.
					case Preparing:
						if (playbackService != null) {
							setTrackTitleText(playbackService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after any state change so rows can show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringToSet = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text is blanked while the
				// service is stopped and the title shows something other than the placeholder,
				// matching the Stopped handling above.
				if (stringToSet == null || stringToSet.length() == 0) {
					stringToSet = getString(R.string.no_track);
				} else {
					if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							stringToSet = "";
						}
					}
				}
				setTrackTitleText(stringToSet);
			} else if ("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitleText(msg);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * missing saved playlist triggers an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one; it decides whether the service is given the new list
				// again after syncServicePlaylist.
				boolean loadService = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before replacing the playlist and reapplied, so the loaded data
				// does not change the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1586831654_ef217d08d9_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A freshly loaded playlist is saved straight back through the manager, after
					// the modes and service state have been applied.
					savePlaylist();
					if (loadService) {
						playbackService.setPlaylist(playlist);
						playbackService.startPosition = 0;
					}
					refreshPlayerControls();
					if (playbackService != null && isPlayingCurrentPlaylist()
							&& playbackService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean loadService = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1586831654_ef217d08d9_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (loadService) {
						playbackService.setPlaylist(playlist);
						playbackService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusStr = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
				if (playlistStatusStr != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Results of setting a ringtone are not shown
			if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Syncs the cache state of every playlist track with the cache service and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute dereference it without a
		 * null check.
		 */
		Audioplayer_1586831654_ef217d08d9 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean networkAvailable = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.playbackService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.playbackService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// playing item and isServicePlaylist is false, so no track here gets the
					// playing, streaming or paused state.
					AudioItem playingItem = isServicePlaylist ? activity.playbackService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isPlayingItem = audioItem.matches(playingItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked cached whose file is gone, or while the network is
								// unavailable, is unmarked. A DOWNLOADED entry not yet marked is
								// marked if its file exists and reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(networkAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry is re-enqueued only when downloads are allowed
								// and the track is downloadable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isPlayingItem)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state it is left untouched and
							// not counted as a change.
							if (isServicePlaylist && isPlayingItem) {
								CacheItem.CacheState newState;
								if (activity.playbackService.isPlaying()) {
									if (activity.playbackService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.playbackService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Without a service only the downloaded flag is reconciled: a
								// marked entry whose file is present with the network up is left
								// alone, and an unmarked entry is touched only if its state is
								// DOWNLOADED.
								if (cacheItem.downloaded) {
									if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for an uncancelled run that changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Generic Methods

	private void savePlaylist() {
		// The manager's current playlist is set before the SAVE intent is started, since the
		// intent itself carries only the action and the file name.
		Intent saveManagerIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.action.SAVE", null, this, Audioplayer_1586831654_ef217d08d9_PlaylistManager.class);
		saveManagerIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586831654_ef217d08d9_playlist.json");
		Audioplayer_1586831654_ef217d08d9_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveManagerIntent);
	}

	private void startRefreshSpinner() {
		// With the refresh item present its action view is expanded as the spinner; otherwise the
		// request is remembered until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// start spinning once the refresh action is available
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		// Stopping requires the time view, which is then forced visible whichever phase the blink
		// was in.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Track info

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the fetch state first, then posts to the handler, created on the main thread with
		// the activity, so the dialog swap runs there whatever thread the task callback used.
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String metadataString;
		// metadata is compared by identity with StreamMetadata.empty(). With real metadata the
		// title becomes the track title, two line separators and the song title, and the
		// trackInfoShoutcast text lists status, listeners, peak and maximum listeners and bitrate;
		// artist, album and year are always emptied.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status selects the online text, zero the offline text.
			metadataString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			metadataString = "";
		}
		trackInfoShoutcast = metadataString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Audio Player Methods

	private void playTrackAt(int position) {
		// The playlist index is set first, but playback starts only when the adapter has an item
		// at the position and the service is set; the title view is then re-found on its next use.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && playbackService != null) {
			playbackService.setPlaylist(playlist);
			playbackService.startPosition = 0;
			playbackService.setAutoResume(false);
			Intent i = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
			i.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", position);
			startService(i);
			titleView = null;
			// If the service is not marked bound, the same play intent is used to bind again and
			// onServiceConnected refreshes the controls later.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}

	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	private void setTrackTitleText(String titleText) {
		// statusText is updated even when the title view cannot be found, so the saved state stays
		// current.
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		int showPause;
		// Pause is shown only when playing and the service's playlist is this one; otherwise play
		// is shown.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			showPause = 1;
		} else {
			showPause = 0;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause != 0) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause != 0) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the shuffle icon in the accent tint; SHUFFLE keeps the current drawable
		// and uses the full icon tint.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF uses the accent tint; ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS
		// to the plain repeat drawable, both in the full tint.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void applyToolbarColor(int foregroundColor) {
		// Color.WHITE is treated as no title colour: the tint then comes from the toolbar theme's
		// contrast colour when the theme attribute resolves, else iconColor keeps its value; any
		// other colour is used as is. accentIconColor is derived from iconColor through the
		// theme's secondary colour.
		if (foregroundColor == Color.WHITE) {
			int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				iconColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, themeID));
			}
		} else {
			iconColor = foregroundColor;
		}
		accentIconColor = iconColor;
		int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			accentIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeID), iconColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service and a playlist exist and the service's playlist is the same
		// playlist.
		return playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist());
	}

	private void refreshPlayerControls() {
		// With the service on this playlist, the seek bar is enabled, ranges over the track
		// duration, shows the position and starts progressRunnable while playing; otherwise every
		// control is reset to the idle state with the no_track title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playbackService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (playbackService.isTrackLoaded()) {
					int duration = playbackService.getDuration();
					seekBar.setMax(duration);
					// The service's title is taken only when no title was shown yet or it is the
					// placeholder, so an error or cleared title is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = playbackService.getNowPlayingText();
						setTrackTitleText(title);
					}
					int pos = playbackService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = playbackService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the elapsed time follows the thumb either way.
						if (fromUser && playbackService != null) {
							if (isPlayingCurrentPlaylist()) {
								playbackService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do here
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do here
					}
				});
				updatePlayPauseButtons(playbackService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// False for a null or empty name or without a cache service; otherwise checks the file in
		// the service's cache folder.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCacheFolder(), fileName).exists();
	}

	private void showToast(String toastText) {
		// Null or empty text shows nothing, which is how menu-driven mode changes stay silent.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Both the local and the service playlist get the mode; the service list is reshuffled
		// only if its order differs from the local one, so a list already in the local order is
		// left as it is. The choice is then saved under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (playbackService != null) {
			servicePlaylist = playbackService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		showToast(toastText);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Saved preference first; the playlist, service and SEQUENTIAL fallbacks apply only when
		// loadSavedShuffleMode returns null, which needs getAppPreferences to return null since a
		// missing key defaults to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playbackService != null) {
				shuffleMode = playbackService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service gets the mode through its setter, the local playlist through its field; the
		// choice is saved under REPEAT_MODE.
		if (playbackService != null) {
			playbackService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		showToast(toastText);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playbackService != null) {
				repeatMode = playbackService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getAppPreferences() {
		// Mode preferences live in a separately named private file, not in the activity's own
		// preferences used for the list position.
		return getSharedPreferences("com.brilaRia.aghani.hazina.music.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// A missing key yields SEQUENTIAL; the stored string must be an enum constant name, as
			// setShuffleMode writes it.
			String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private boolean canWriteSettings() {
		// Below API level M there is no runtime check for writing system settings, so writing is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void expandPlaylist() {
		// Registers a playlist built without tracks, with the same id and current modes, as the
		// manager's current playlist, then asks the manager to expand it from the resource array
		// ids and save the result; PlaylistManagerReceiver reads it back on PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1586831654_ef217d08d9_PlaylistManager.class);
		Playlist.PlaylistBuilder expanderBuilder = new Playlist.PlaylistBuilder(this);
		expanderBuilder.id = "Audioplayer_1586831654_ef217d08d9/playlist_6";
		expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expanderBuilder.shuffleMode = getShuffleMode();
		expanderBuilder.repeatMode = getRepeatMode();
		expanderBuilder.activityClassName = this.getClass().getName();
		Audioplayer_1586831654_ef217d08d9_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
		expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586831654_ef217d08d9_track_files);
		expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586831654_ef217d08d9_track_titles);
		expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586831654_ef217d08d9_track_descriptions);
		expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586831654_ef217d08d9_track_types);
		expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586831654_ef217d08d9_playlist.json");
		expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	private void requestPlaylistLoad(long maxAgeMilliSecs) {
		// The manager's answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
		// an expansion.
		Intent loadIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586831654_ef217d08d9.PlaylistManager.action.LOAD", null, this, Audioplayer_1586831654_ef217d08d9_PlaylistManager.class);
		loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586831654_ef217d08d9_playlist.json");
		loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist; the saved scroll
		// row is restored either way.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audioplayer_1586831654_ef217d08d9));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && playbackService != null) {
			// Auto-play needs both a playlist and a service and plays only when the service is
			// stopped, or paused on another playlist. For example AutoPlayTrack 2 with the service
			// paused on this playlist plays nothing, yet the index is still reset to -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
				if (playbackService.isStopped() || (playbackService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// AutoPlayTrack is consumed even when playback was not started. autoPlayPending
				// is cleared only when one of the two branches ran.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
				if (playbackService.isStopped() || (playbackService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands the loaded playlist to the service; a service without a playlist simply receives
		// it. If the service's list is not identical but is the same playlist, the loaded copy
		// selects the track the service is playing and takes the service's state; a different
		// playlist returns early and the service keeps its own.
		if (playbackService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = playbackService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// keep the track the service is playing selected in the loaded playlist
					int loadedPlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is the track being
					// played; otherwise the loaded list is searched by item, then by uri, and an
					// unmatched track leaves the selection unchanged.
					if (loadedPlaylistIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(loadedPlaylistIndex), playbackService.getCurrentItem())) {
						AudioItem audioItem = playbackService.getCurrentItem();
						if (audioItem != null) {
							loadedPlaylistIndex = loadedPlaylist.indexOf(audioItem);
							if (loadedPlaylistIndex == -1) {
								loadedPlaylistIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							loadedPlaylistIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(loadedPlaylistIndex)) {
						loadedPlaylist.setCurrentIndex(loadedPlaylistIndex);
					}
				}
				loadedPlaylist.playbackState = playbackService.getState();
			}
			playbackService.setPlaylist(loadedPlaylist);
			playbackService.startPosition = 0;
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types have a label; any other type throws
		// IllegalArgumentException.
		int messageID = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageID);
	}

	private void setAudioAsWithPermission(int menuID, int trackIndex) {
		// The action and track are stored first because the permission answers arrive later in
		// callbacks. Without storage permission a rationale dialog or a direct request follows,
		// using the action number as request code so onRequestPermissionsResult can tell ringtone,
		// notification and alarm apart.
		pendingActionType = menuID;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1586831654_ef217d08d9.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingActionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingActionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingActionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuID);
			}
		} else {
			// we already have permission to perform the desired action, set ringtone
			int ringtoneType = RingtoneManager.TYPE_RINGTONE;
			// Menu ids 1, 2 and 3 map to the ringtone, notification and alarm types; any other id
			// sets nothing, and the pending values are cleared in every case.
			switch (menuID) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAudioAs(trackIndex, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAudioAs(trackIndex, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAudioAs(trackIndex, ringtoneType);
					break;
			}
			pendingActionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int menuID, int trackIndex) {
		// Stores the action, then asks the user to open the system write-settings screen for this
		// package; the result returns as request 50 to onActivityResult.
		pendingActionType = menuID;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.brilaRia.aghani.hazina.music"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingActionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingActionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the action numbers from setAudioAsWithPermission; the pending
		// values are cleared afterwards whatever the code or result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingActionType = -1;
		pendingTrackIndex = -1;
	}

	private void setAudioAs(int trackIndex, int type) {
		// Checks in order: external storage mounted, a valid track index, not a live stream, and
		// for ringtones a telephony-capable device; each failure shows a toast. The work itself is
		// sent to SetRingtoneService with the item, playlist folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent i = new Intent(this, SetRingtoneService.class);
				i.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", audioItem);
				i.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				i.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", type);
				startService(i);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Generic utility methods

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony() {
		// Assumes telephony unless the manager reports PHONE_TYPE_NONE; a null manager also counts
		// as having telephony.
		boolean haveTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			haveTelephony = false;
		}
		return haveTelephony;
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Title, then any of artist, album and year in parentheses, then the uri for remote items:
		// title "T", artist "A", year "Y" gives "T (A, Y)", and album "B" alone gives "T (B)".
		// Without a title the uri is used. The result is always wrapped in the listening_to text,
		// even when empty.
		String playingTitle = "";
		String dialogMessage = "";
		if (audioItem != null) {
			playingTitle = audioItem.title;
			if (playingTitle != null && playingTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					dialogMessage = playingTitle + " (";
					if (hasArtist) {
						dialogMessage += artist;
						if (hasAlbum) {
							dialogMessage += ", " + album;
						}
						if (hasYear) {
							dialogMessage += ", " + year;
						}
					} else if (hasAlbum) {
						dialogMessage += album;
						if (hasYear) {
							dialogMessage += ", " + year;
						}
					} else if (hasYear) {
						dialogMessage += year;
					}
					dialogMessage += ")";
				} else {
					dialogMessage = playingTitle;
				}
				if (audioItem.isRemote()) {
					if (dialogMessage.length() > 0) {
						dialogMessage = dialogMessage + " ";
					}
					dialogMessage = dialogMessage + audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				dialogMessage = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, dialogMessage);
	}

	private boolean differsFromLastBadHtml(String urlString) {
		// A null uri returns false, so a stream without a uri is never fetched and gets empty
		// metadata.
		boolean newHtml = false;
		if (urlString != null) {
			newHtml = !urlString.equals(lastBadHtml);
		}
		return newHtml;
	}

	private void showConfirmDialog(String stringToSet, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by its which argument.
		new AlertDialog.Builder(this)
			.setMessage(stringToSet)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

}
