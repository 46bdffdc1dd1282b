/*
 * Runs the screen of an audio player that shows one playlist in a list, drives playback through a
 * bound AudioService, and offers per-track actions such as track info, sharing, setting a device
 * sound and cache downloads. The playlist is built straight from string-array resources, or, when
 * those resources are expandable, loaded, expanded and saved by a companion playlist manager
 * service that answers through local broadcasts. onStart binds the audio service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them, so service-driven UI updates
 * happen between those two calls. isQueueActive ties the screen to the service: broadcasts are
 * ignored, and seek, previous and next act locally, unless the service holds this player's
 * playlist. Shuffle and repeat choices go to a named preferences file, while scroll position and
 * playback state go to the activity's own preferences.
 */
package com.brilaRia.aghani.hazina.music;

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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the click listener for the transport buttons and both adapter callback interfaces, so
 * the AudioListAdapter built in refreshList calls back into onTrackSelected and
 * onCreateTrackContextMenu with a track index.
 */
public class Audioplayer_1586826355_3eef03ea99 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * fills it before every showing.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_PROGRESS_ID = 3;
    /**
     * Name of the shared-preferences file holding the shuffle and repeat modes; read by
     * getSavedShuffleMode and getSavedRepeatMode and written by setShuffleMode and setRepeatMode.
     */
    static final String PLAYER_PREFS_NAME = "com.brilaRia.aghani.hazina.music.AudioActivity";
    /**
     * The value stored under this key is a ShuffleMode name, turned back into the enum with
     * valueOf.
     */
    static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    static final String STATUS_TEXT_STATE_KEY = "StatusText";
    /**
     * These three keys are written to getPreferences, the activity's own file, not to
     * PLAYER_PREFS_NAME. saveListPosition writes all three; restoreListPosition reads
     * LIST_INDEX_PREF_KEY back.
     */
    static final String PLAYER_STATE_PREF_KEY = "playerState";
    static final String CURRENT_TRACK_PREF_KEY = "currentTrack";
    static final String LIST_INDEX_PREF_KEY = "listIndex";
    /**
     * Bundle keys that keep the refresh action's state across recreation, so onCreateOptionsMenu
     * can show or hide the refresh item and restart its animation.
     */
    static final String NEED_REFRESH_ACTION_STATE_KEY = "NeedRefreshAction";
    static final String START_PROGRESS_WHEN_ACTION_READY_STATE_KEY = "StartProgressWhenActionReady";

    /**
     * File name handed to the playlist manager for loading, expanding and saving this player's
     * playlist.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1586826355_3eef03ea99_playlist.json";
    /**
     * This player's own cache file, merged into the shared cache when the cache service connects.
     */
    static final String CACHE_FILENAME = "Audioplayer_1586826355_3eef03ea99_cache.dat";

    /**
     * -1 means the id has not been resolved yet; onCreate asks DefaultTitleHelper for it only
     * while it is -1, and both share paths pass it back to DefaultTitleHelper.getTitle for
     * fallback text.
     */
    int defaultTitleId = -1; // Will be loaded in onCreate

    // State keys
    static final String GETTING_TRACK_INFO_STATE_KEY = "GettingTrackInfo";
    /**
     * The TRACK_INFO keys save the track info dialog's content in onSaveInstanceState so onCreate
     * can restore it and onPrepareDialog can show the same text after the activity is recreated.
     */
    static final String TRACK_INFO_TITLE_STATE_KEY = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_STATE_KEY = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_STATE_KEY = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_STATE_KEY = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_STATE_KEY = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_STATE_KEY = "TrackInfoDescription";
    /**
     * The scroll offset of the dialog's description is saved only while the dialog is showing and
     * is reapplied by a posted scrollTo in onPrepareDialog.
     */
    static final String TRACK_INFO_SCROLL_Y_STATE_KEY = "TrackInfoScrollY";
    static final String SHOWING_TRACK_INFO_STATE_KEY = "ShowingTrackInfo";
    static final String PLAYLIST_IS_EXPANDABLE_STATE_KEY = "PlaylistIsExpandable";
    /**
     * Bundle key for lastBadHtml, so a stream page that failed before is not fetched again after
     * recreation.
     */
    static final String LAST_BAD_7_HTML_STATE_KEY = "LastBad7Html";

    // Context menu groups
    static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    /**
     * The group id tells onContextItemSelected which action was picked, while the menu item id
     * carries the track index.
     */
    static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
    static final int CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID = 3;
    static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

    // Item whose track info is being fetched
    AudioItem pendingItem;

    // Permission request codes, so we know what to do after getting permission
    static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    /**
     * Each request code doubles as the sound-type selector: setSoundWithPermission and
     * onRequestPermissionsResult both switch on it to choose ringtone, notification or alarm.
     */
    static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * stored sound request.
     */
    static final int REQUEST_CHANGE_SETTINGS = 50;

    // Audio playlist
    private Playlist playlist;
    /**
     * Holds whichever metadata task is filling the track info dialog, so the progress dialog's
     * cancel listener and onDestroy can cancel it; showTrackInfo and the metadata callback clear
     * it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // Activity view
    private View trackInfoView;
    /**
     * The view fields are found lazily with findViewById; onStop sets titleView and seekBar to
     * null and playTrack clears titleView, so the next setter looks the view up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Music Controls
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested
     * records that bindService was called, so onStart does not bind twice and onStop knows it must
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected; onServiceDisconnected leaves it set, and
     * onDestroy sets it to null.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService. On connect it refreshes the controls, reconciles the local
     * playlist with the service's playlist, then runs a pending auto-play request and updates the
     * mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object is read from the binder's serviceRef; the checks that follow
            // allow for it being null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, times, title and buttons show
            // whatever the service is already doing.
            refreshPlaybackUi();
            // A paused service is shown by blinking the current time, and the blinker is started
            // here only when the service holds this player's playlist.
            if ((audioService != null) && isQueueActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Resume blinking while the service is paused
                if (blinker != null) blinker.start();
            }

            // Playlist reconciliation needs both a local playlist and a service; otherwise neither
            // the hand-over nor auto-play happens here, and refreshList runs auto-play later once
            // the playlist exists.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already plays the same playlist, its instance replaces the
                    // local one and is given to the adapter, so the list shows the service's
                    // current index and order.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use service playlist
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one, with the start
                    // position and auto-resume reset, so a later play command needs no further
                    // hand-over.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Check pending auto-play
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The mode icons are updated last, after the playlist reference has settled.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean cacheBound;
    /**
     * Set when the cache service connects; the download, cancel and delete menu actions use it
     * directly when present and fall back to service intents otherwise.
     */
    private AudioCacheService cacheService;
    /**
     * Connection for AudioCacheService; on connect it selects the shared cache and asks for this
     * player's cache file to be merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Load the shared cache first, then the cache of this player
            cacheService.selectCache("audio_cache.dat");
            // The shared cache is selected first; this player's own CACHE_FILENAME is merged into it.
            cacheService.requestMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The loader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    // Ringtone and PlaylistManager
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from this player's playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio track context menu options
    private boolean ringtoneAllowed = false;
    /**
     * As initialised here, the three sound options are off and sharing is on;
     * onCreateTrackContextMenu and onContextItemSelected both test these flags.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Options menu
    private boolean shareMenuEnabled = true;

    // Track info dialog contents
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo or the file metadata callback just before showDialog, read by
     * onPrepareDialog, and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One Toast is created lazily and reused by showToast, which resets its text before showing it
     * again.
     */
    private Toast toast = null;

    // Color scheme
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Stored by onToolbarSwatchReady when a swatch colour is supplied.
     */
    private int toolbarSwatch; // Color behind the play controls

    // Prevent multiple failing requests for the same HTML page
    volatile String lastBadHtml;

    // Pending permissions
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    // Whether we should ask for a playlist to be expanded
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshList, which play track 0 when it is set; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * NavigationChecker keeps track of whether we can reach the material parent
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * Found in onCreate with a LinearLayoutManager; other methods call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    // Layout manager is used to remember the scroll state
    protected LinearLayoutManager layoutManager;

    // Options menu progress button
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a refresh-animation request made before the menu existed.
     * needRefreshAction decides whether the menu keeps its refresh item.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be showing; cleared by the dialog's OK and
     * cancel handlers and saved in the instance state.
     */
    boolean showingTrackInfo;

    // Whether configuration is being changed
    private boolean retainingInstance;

    /**
     * Next visibility the blinker applies to the current time view; it flips on every blinker
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a title may be replaced, and is saved across recreation.
     */
    private String statusText;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // Player type for service calls
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index to start automatically, or -1; reset to -1 after it is consumed.
     */
    private int autoPlayTrack = -1;

    private static boolean firstLaunch = true;

    /**
     * Reacts to AudioService broadcasts by updating the title, seek bar, time texts, play/pause
     * buttons and blinking, and redraws the list after state changes.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service plays another playlist
            if (!isQueueActive()) {
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets progress to zero
                    // before the new track's position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been cleared in onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that message stays visible after stopping.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi rereads duration and position and starts the
                        // one-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking of the current
                        // time; a later Preparing, Stopped or Playing stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so rows reflecting playback state
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra's position is applied to the seek bar and shown as formatted time;
                    // 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, a
                // non-empty text is replaced by blank unless the title already shows no_track,
                // matching the Stopped branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Show no text since playback is stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing for now
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Resolves the repeat mode in priority order: saved preference, then the local playlist, then
     * the service, then OFF, moving on only while the previous step gives null. Used for icons,
     * menu checks, the repeat button cycle and when building playlists.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            // If no saved repeat mode, try to get from current playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Next, try to get it from the service
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default to OFF
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolves the shuffle mode with the same order: saved preference, local playlist, service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            // If no saved shuffle mode, try to get from current playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Next, try to get it from the service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default to SEQUENTIAL
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored mode name, defaulting to OFF, and converts it with valueOf; a stored name
     * that is not a RepeatMode would throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as getSavedRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // Blinking toggles the current time view while paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the current time view between visible and invisible; stopBlink stops the
        // ticks and forces the view visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress updater is used to update the play progress regularly
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning here also ends the chain of delayed reposts below.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar still receives -1 while the text
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The updater reposts itself only while the service is playing, so a pause or stop
                // ends the updates until refreshPlaybackUi posts it again.
                if (audioService.isPlaying()) {
                    // 1 second in the future
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a playlist item as title followed by artist, album and year in
     * parentheses, skipping missing parts, then the uri for remote items, all wrapped by the
     * listening_to string. Example: title Song, empty artist, album A, year 1999 gives Song (A,
     * 1999).
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String title;
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        // A null item gives listening_to with an empty argument.
        if (item == null) {
            return getString(R.string.listening_to, nowPlayingText);
        }
        title = item.title;
        // Without a title the uri alone is used, and the method returns before the remote-uri
        // step, so the uri is not added twice.
        if ((title == null) || (title.length() <= 0)) {
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
            return getString(R.string.listening_to, nowPlayingText);
        }

        artist = item.artist;
        album = item.album;
        year = item.year;
        haveArtist = (artist != null) && (artist.length() > 0);
        haveAlbum = (album != null) && (album.length() > 0);
        haveYear = (year != null) && (year.length() > 0);

        nowPlayingText = title;
        // Parentheses appear only when at least one of artist, album or year is non-empty; the
        // branches add a comma before each later part so no leading comma appears.
        if (haveArtist || haveAlbum || haveYear) {
            nowPlayingText += " (";
            if (haveArtist) {
                nowPlayingText += artist;
                if (haveAlbum) {
                    nowPlayingText += ", " + album;
                }
                if (haveYear) {
                    nowPlayingText += ", " + year;
                }
            } else if (haveAlbum) {
                nowPlayingText += album;
                if (haveYear) {
                    nowPlayingText += ", " + year;
                }
            } else if (haveYear) {
                nowPlayingText += year;
            }
            nowPlayingText += ")";
        }
        // For remote items the uri follows the title after a space, e.g. Song (A, 1999) then a
        // space then the uri.
        if (item.isRemote()) {
            // Append the link after the title
            if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
            }
            nowPlayingText += item.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The type is one of the REQUEST_WRITE_STORAGE codes and also serves as the permission request
     * code, so onRequestPermissionsResult can tell which sound was wanted.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        int soundType;
        // Stored first so both the rationale dialog's listeners and the permission callback can
        // read them later.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the method returns after asking. The sound is set later in
        // onRequestPermissionsResult, using pendingTrackIndex.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is made only after
            // the user presses OK in the explanation dialog; otherwise the system prompt appears
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user to approve the permission
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType, set above, carries the requested type into this
                                // later callback and becomes the request code.
                                ActivityCompat.requestPermissions(Audioplayer_1586826355_3eef03ea99.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Save canceled, so clear pending values
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Cancelled - remove pending values
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled - remove pending values
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Ask the user for permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Callback will trigger saving after the user responds
            return;
        }

        // Have the required permission
        switch (type) {
            // Each code maps to a RingtoneManager type for setRingtoneAs; a code outside the three
            // matches no case and only the pending values are cleared.
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                soundType = RingtoneManager.TYPE_RINGTONE;
                setRingtoneAs(trackIndex, soundType);
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneAs(trackIndex, soundType);
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                soundType = RingtoneManager.TYPE_ALARM;
                setRingtoneAs(trackIndex, soundType);
                break;
        }

        // Sound should be set now, so clear pending values
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this player's saved playlist file, passing
     * maxLoadAgeMillis as the maximum-age extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxLoadAgeMillis) {
        Intent loadIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.action.LOAD", null, this, Audioplayer_1586826355_3eef03ea99_PlaylistManager.class);
        loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from the item and optional stream metadata, then replaces the
     * progress dialog with the track info dialog. The work is posted to handler so the dialog
     * calls run on the UI thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and pending item are cleared at once, so the progress dialog's cancel listener
        // finds nothing left to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String s = "";
                    StringBuilder sb = new StringBuilder(80);

                    removeDialog(DIALOG_PROGRESS_ID);

                    // null and StreamMetadata.empty() both mean no stream data. The dialog then
                    // shows only the item's title and description.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        // The system line separator splits the lines. With a non-empty song title,
                        // the title becomes the item title, a blank line, then the song title.
                        s = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + s + s + metadata.getSongTitle() :
                                item.title;

                        // A status of 0 is shown as offline and other values as online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        sb.append(getString((metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(s);

                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(s);

                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(s);

                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(s);

                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        s = sb.toString();
                    }
                    // In the no-metadata path s is still empty, so onPrepareDialog hides the
                    // stream statistics section; artist, album and year are blanked so their
                    // sections are hidden too.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, saves it in the
     * player prefs and shows the optional toast. Switching to SHUFFLE reshuffles the local list,
     * and then the service list unless hasSameOrder says it already has the local list's new
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Reshuffle the list if necessary
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Reshuffle the service list unless it already has the order of the current playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // Save state in case the user leaves
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously on this thread; its success result is ignored.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows the shuffle state on the indicator button: SHUFFLE keeps the current drawable and
     * tints it with the accent colour, other modes reset the drawable and use the secondary
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                // Disabled
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // Shuffle is on, so show it in the accent color
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                // Disabled
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode rather than
     * by editing its playlist; the local playlist, icon and prefs are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        // Save state in case the user leaves
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeat.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ only by tint,
     * secondary for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        switch (repeat) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * handles a dismissal by back press or tapping outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when isPlaying is
     * true and the service holds this player's playlist, so a service playing another playlist
     * still leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPlay = !(isPlaying && isQueueActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A cache file counts as present when it exists under the cache service's folder; a missing
     * service or a null or empty name gives false.
     */
    private boolean cacheFileExists(String cacheName) {
        return (cacheService != null) && (cacheName != null) && (cacheName.length() > 0)
                && new File(cacheService.getCacheFolder(), cacheName).exists();
    }

    /**
     * A null URL gives false, so such an item skips the HTML fetch and gets empty metadata.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * onActivityResult with REQUEST_CHANGE_SETTINGS picks the request up again.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        // Remember values for request
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // Ask the user for permission
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch system settings screen to allow changing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.brilaRia.aghani.hazina.music"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Settings change canceled, so clear pending values
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // Cancelled - clear pending values
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelled - clear pending values
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String text) {
        // Empty text is ignored, so callers may pass null or an empty message to mean no toast.
        if ((text == null) || (text.length() == 0)) {
            return;
        }
        if (toast == null) {
            // Create toast
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Recolours the player controls. -1 asks for the accent to be derived from the toolbar theme's
     * contrast colour; other values become the accent directly. secondaryColor starts as the
     * accent and is replaced by the theme's secondary colour derived from it when the theme
     * attribute resolves.
     */
    private void applyToolbarColor(int newAccentColor) {
        if (newAccentColor == -1) {
            // Load accent color from the theme
            int accentId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, the previous accentColor is kept.
            if (accentId != 0) {
                newAccentColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, accentId));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }

        secondaryColor = accentColor;
        int secondaryId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, secondaryId), accentColor);
        }

        // Play, pause, previous, next, title and time texts take the accent; the shuffle and
        // repeat indicators take the secondary colour, which updateShuffleIcon and
        // updateRepeatIcon may later override per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones, the device has telephony; the first failure shows a
     * long toast. Otherwise the item, playlist folder and RingtoneManager type are handed to
     * SetRingtoneService.
     */
    private void setRingtoneAs(int trackIndex, int type) {
        AudioItem item = null;

        if (!isStorageMounted()) {
            // type here is a RingtoneManager type; getSoundTypeLabel throws for any other value.
            Toast.makeText(Audioplayer_1586826355_3eef03ea99.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audioplayer_1586826355_3eef03ea99.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(Audioplayer_1586826355_3eef03ea99.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set on a device without telephony
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service to set ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", item);
        // The playlist folder travels with the item so the service receives both.
        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // Pass the ringtone type to the service
        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks up the total time view on first use and ignores the call when the layout has no such
     * view.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Selects trackIndex in the local playlist, hands the playlist to the service and starts it
     * with the service's play action and the index. The item is checked through the adapter;
     * without an adapter item or a service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item from the list adapter
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The intent is built from the service's own play action and class, so the same service
        // instance receives it.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // titleView is cleared so the next setTrackTitle looks the view up again.
        titleView = null;

        // Without a bound service the intent is also used to bind, and onServiceConnected
        // refreshes the UI when the connection arrives.
        if (!serviceBound) {
            // Make sure that we're bound to the player since it won't be yet
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // Service connection will update the UI
        } else {
            // Update the UI directly
            refreshPlaybackUi();
        }
    }

    /**
     * Looks up the current time view on first use; the blinker and stopBlink act on the same
     * cached view.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int value;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                value = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(value);
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist template with id, AUTOMATIC expand mode, current effective modes and
     * activity class through setCurrentPlaylist, then starts the manager's EXPAND action with the
     * four track resource arrays and the save file name. The animation started here stops on
     * PLAYLIST_EXPANDED or an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1586826355_3eef03ea99_PlaylistManager.class);
        // Pass config to manager so it can pass it to the service if necessary
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id matches the one used when onCreate builds the playlist from resources, so both
        // paths produce playlists with the same id.
        builder.id = "Audioplayer_1586826355_3eef03ea99/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.activityClassName = getClass().getName();
        // The template is handed over through the manager's static setter before the intent is
        // sent.
        Audioplayer_1586826355_3eef03ea99_PlaylistManager.setCurrentPlaylist(builder.build());
        // Files
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586826355_3eef03ea99_track_files);
        // Titles
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586826355_3eef03ea99_track_titles);
        // Descriptions
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586826355_3eef03ea99_track_descriptions);
        // Track types
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586826355_3eef03ea99_track_types);
        // Save filename
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save after expanding
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, and then runs a pending auto-play once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1586826355_3eef03ea99);
            recyclerView.setAdapter(adapter);
        } else {
            // Just change the items in the list
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore prior position and state
        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist; if it
        // is playing or paused on this playlist the request is dropped. autoPlayTrack is reset
        // either way.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // With neither a track index nor a pending flag there is nothing to start.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // Play the first track in playlist
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Player prefs live in a named file shared by every activity of the app, unlike getPreferences
     * used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PLAYER_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_KEY, listIndex);
                    //  Save state in case the user leaves
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate for the whole screen. It is true only when the service is bound and its
     * playlist isSamePlaylist this one. Broadcast handling, seeking, prev/next and the play/pause
     * buttons all check it, so a session started from another player never drives this UI.
     */
    private boolean isQueueActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; a read-only mount fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // startRefreshAnimation and stopRefreshAnimation add support for the options menu refresh button
    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to animate. startProgressWhenReady remembers
        // the request until onCreateOptionsMenu runs.
        if (refreshItem != null) {
            // Expanding the refresh item's action view serves as the progress indicator;
            // collapsing it in stopRefreshAnimation ends it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service. With no service, or a service holding another playlist,
     * the controls reset to an idle state showing no_track. Otherwise the seek bar max becomes the
     * duration, position and times are shown, the updater is posted while playing, a seek listener
     * is installed and the buttons updated.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop clears seekBar; a missing bar ends the method
        // before any other view is touched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isQueueActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // With no track loaded only the progress is reset; maximum, title and times stay as they
        // were.
        if (audioService.isTrackLoaded()) {
            // Set seeker maximum
            seekBar.setMax(audioService.getDuration());

            // Show the service's title unless another title is already shown
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String currentText;
            // -1 means no position yet; it is shown as 0 and 0:00. Example: 75000 from getPosition
            // is set as progress and formatted by TimeFormatter.
            if (position != -1) {
                seekBar.setProgress(position);
                currentText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentText = "0:00";
            }
            setCurrentTimeText(currentText);

            int duration = audioService.getDuration();
            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            // Start the UI timer so the progress bar will be updated
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Reset progress
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only seek if coming from user
                if ((fromUser) && (audioService != null)) {
                    // The time text follows the thumb even when the service holds another
                    // playlist, but only the active queue is actually seeked.
                    if (isQueueActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ignore
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ignore
            }
        });

        // The buttons are set from isPlaying, and updatePlayPauseButtons applies the queue check
        // again.
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so the manager has it when the intent arrives.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.action.SAVE", null, this, Audioplayer_1586826355_3eef03ea99_PlaylistManager.class);
        // Save filename
        saveIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Give the manager the playlist to save
        Audioplayer_1586826355_3eef03ea99_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Without a cached current time view the blinker is left running; otherwise it is stopped and
     * the view made visible.
     */
    private void stopBlink() {
        if (blinker == null) {
            return;
        }
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indices are ignored. The analytics event is logged after playTrack even if
        // playTrack returned early.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        // Record analytics event
        Analytics.logEvent(
                "Audio", // category
                "Play", // action
                "Audioplayer_1586826355_3eef03ea99"); // label
    }

    /**
     * Each entry's item id is the track index and its group id names the action, which is how
     * onContextItemSelected decodes the choice. Track info is offered only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item = null;
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtoneAs.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586826355_3eef03ea99_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared static NavigationChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Coming back from the write-settings screen, the stored sound request is retried if writing
     * is now allowed and dropped otherwise; other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the pending request
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts its current index, or
                // index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Record analytics event
                Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_3eef03ea99");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With an active queue the service skips; otherwise only the local selection moves and
            // the list is redrawn, and without a playlist an error toast appears.
            if (isQueueActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // Not playing, so just move the selection
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isQueueActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // Not playing, so just move the selection
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the effective
            // mode.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            switch (getEffectiveRepeatMode()) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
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
     * Item id -1 goes to the superclass. Otherwise the group id picks the action and the item id
     * is the track index, which each branch resolves against the current playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing the progress dialog triggers onPrepareDialog, which starts the metadata task for
        // pendingItem.
        if (groupId == CONTEXT_MENU_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_PROGRESS_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound option first checks write-settings permission and then, inside
            // setSoundWithPermission, storage permission; a disabled option does nothing.
            case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String s = getNowPlayingText(selected);
                            // An empty text falls back to listening_to with the default title, as
                            // in the options-menu share.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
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
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are handled.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents with the same intent and
                        // request code would be merged.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a pending load intent, so AudioService can reload this
                        // playlist and play the track once the download fires it.
                        Intent playIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586826355_3eef03ea99_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1586826355_3eef03ea99_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads and then fires the play intent;
                            // without one the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // Record analytics event
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_3eef03ea99");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through an
                        // intent with AUTOPLAY false; otherwise it is queued directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.enqueueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups start the track through playTrack and log a play event.
                playTrack(itemId);
                // Record analytics event
                Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_3eef03ea99");
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service the deletion is requested through a DELETE
                        // intent; otherwise the cache service deletes the file directly.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Groups not handled here go to the superclass; handled ones return true below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Don't stop playback on exit
    }

    /**
     * Inflates the music controls, wires the click listeners and list, restores dialog and refresh
     * state from savedInstanceState and reads AutoPlayTrack from the intent. The playlist then
     * comes from resources when they are not expandable, from a load request when they are, or
     * from a manager operation already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        boolean trackInfoPending;

        // Get the broadcast manager for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title bar
        setToolbarTitle(R.string.Audioplayer_1586826355_3eef03ea99_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout set in setContentView must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);
        }

        if (savedInstanceState != null) {
            // trackInfoPending starts as the saved showing flag and becomes true when a fetch was
            // still running, so both force a fresh playlist load below.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_STATE_KEY);
            // Track info that was still being fetched
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE_KEY);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE_KEY, 0);
            // The saved status text is shown at once so the title does not flash no_track before
            // the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE_KEY);
            if (statusText != null) {
                // Show saved status text
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE_KEY);
        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is not busy, expandability is decided from the track type and file
        // arrays; a busy manager will broadcast its result to PlaylistManagerReceiver.
        if (!Audioplayer_1586826355_3eef03ea99_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586826355_3eef03ea99_track_types, R.array.Audioplayer_1586826355_3eef03ea99_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Always reload while track info is shown or pending, otherwise only when older than a day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the static track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The builder is given the player's playlist id and filled from the four track
                // arrays; the built list gets the effective modes and the activity class before
                // refreshList shows it.
                builder.id = "Audioplayer_1586826355_3eef03ea99/playlist_3";
                Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Audioplayer_1586826355_3eef03ea99_track_files, R.array.Audioplayer_1586826355_3eef03ea99_track_titles, R.array.Audioplayer_1586826355_3eef03ea99_track_descriptions, R.array.Audioplayer_1586826355_3eef03ea99_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation the flags restored from the bundle are kept; a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586826355_3eef03ea99_track_types, R.array.Audioplayer_1586826355_3eef03ea99_track_files);
            }
            if (Audioplayer_1586826355_3eef03ea99_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the track info dialog around an inflated view and the indeterminate progress dialog;
     * content is filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running task and drop the pending item
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows or removes the share item and keeps the refresh item only
     * when needRefreshAction is set, starting a deferred refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Show share icon in the action bar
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

        // refreshItem is captured here, which is what lets startRefreshAnimation expand it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata task and drops the pending item and service reference before the
     * superclass destroys the activity.
     */
    @Override
    public void onDestroy() {
        // Cancel the info task so it doesn't hold on to the activity
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so the restore after expansion returns to the
                // same row.
                saveListPosition();
                expandPlaylist();

                // Record analytics event
                Analytics.logEvent(
                        "Audio", // category
                        "Refresh", // action
                        "Audioplayer_1586826355_3eef03ea99"); // label
                break;
            case R.id.goto_current_track:
                // This item shows a toast and does not move the list.
                Toast.makeText(Audioplayer_1586826355_3eef03ea99.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // The repeat menu items need a playlist; without one the item is passed to the
                // superclass.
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
            case R.id.shuffle_mode_on:
                // After applying the mode, handled is left false, so the item is also passed to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.share:
                Intent shareIntent = null;
                String s = "";
                // Share text comes from the service when a track is loaded, from the playlist's
                // current item otherwise, and from the default title when both give nothing.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title;
                    title = audioService.getNowPlayingText();
                    // The service's text is used only when it is not the no_track placeholder.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        // Append the link after the title
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    s = getNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to the default text
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, DefaultTitleHelper.getTitle(
                            this, defaultTitleId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);

                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            // Item action is handled so just return
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause so they survive the user
        // leaving.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog each section's heading, divider and text are
     * shown with the value or hidden when it is empty. For the progress dialog it starts fetching
     * metadata for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    // Show nothing
                    break;
                }
                TextView textView;
                View view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title is replaced by the track_has_no_title string.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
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
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS_ID:
                final AudioItem item = pendingItem;
                // With no pending item the progress dialog is removed through a posted runnable,
                // which runs after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_ID);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch HTML metadata, unless the URI failed last time, in which case
                // empty metadata is shown at once. A null result records the URI as bad before
                // showTrackInfo runs.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        HtmlMetadataTask task = new HtmlMetadataTask(new TrackInfoCallback() {
                            @Override
                            public void onMetadataTaskComplete(StreamMetadata metadata) {
                                if (metadata == null) lastBadHtml = item.uri;
                                showTrackInfo(item, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    break;
                }
                pendingItem = item;
                // Callback for asset and file items: clears the task, swaps dialogs and fills the
                // fields, using the item title when the tag title is empty.
                MetadataListener callback = new MetadataListener() {
                    @Override
                    public void onMetadataReady(String title, String artist, String album, byte[] albumArt, String year, String country, String category) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS_ID);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }
                };
                // The asset path joins the playlist folder and the item uri with a slash, or uses
                // the uri alone when the folder is null or empty; folder audio and uri a.mp3 open
                // audio/a.mp3.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor; that case falls back to title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Just show the title and description
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are read as files or URIs by
                    // their uri.
                    FileMetadataTask fileTask = new FileMetadataTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu items matching the effective shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_off;
                switch (getEffectiveShuffleMode()) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingType and pendingTrackIndex are cleared after every result, including denials and codes
        // handled by the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                // An empty grantResults array counts as not granted.
                if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request is finished, so clear pending values
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and then re-expands when the manager status is
     * EXPANDED, or reloads the saved playlist when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1586826355_3eef03ea99_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Load the last saved playlist if it is older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // All state is restored in onCreate
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the last bad stream URI, the dialog content and scroll, the
     * refresh flags, expandability and the title text for onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save any pending item so the track info can be fetched again after rotating, etc.
        if (pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_STATE_KEY, pendingItem);
        }
        state.putString(LAST_BAD_7_HTML_STATE_KEY, lastBadHtml);

        state.putBoolean(SHOWING_TRACK_INFO_STATE_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_STATE_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_STATE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_STATE_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_STATE_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_STATE_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_STATE_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_STATE_KEY, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE_KEY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION_STATE_KEY, needRefreshAction);

        state.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE_KEY, playlistExpandable);

        // Save now playing text
        state.putString(STATUS_TEXT_STATE_KEY, statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind is already requested, registers
     * the three local receivers if not yet registered, and refreshes the controls in case the
     * service changed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;
        IntentFilter intentFilter;

        // Bind to the audio service if necessary
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create playlist manager receiver
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh play state in case we just restarted
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audioplayer_1586826355_3eef03ea99_PlaylistManager.isSavingOrExpanding(this)) {
            // Save if the playlist manager isn't busy with the playlist
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service
        if (bindRequested) {
            // Unbinding is paired with bindRequested so that both playTrack's and onStart's
            // bindings are released.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references
        titleView = null;
        // Clearing these forces fresh lookups on the next start.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Handle changes to the toolbar swatch colors
     */ @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch colour of -1 leaves the controls' background unchanged; the title colour is
        // passed to applyToolbarColor either way, where -1 means use the theme.
        int controlsBackgroundColor;

        if (swatchColor != -1) {
            // Match control background to toolbar color
            controlsBackgroundColor = toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(swatchTitleColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base activity.
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Both actions are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing for now
            } else if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action)) {
                // Nothing for now
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, keeps
     * the effective modes, is synced into the service and shown; a failed load starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old local list.
                updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so the new list inherits the current effective
                // modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist managerList = Audioplayer_1586826355_3eef03ea99_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    // Set shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A freshly loaded list is saved again at once.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // Resume blinking while the service is paused
                    if ((audioService != null) && isQueueActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead
                expandPlaylist();
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED, against the list in use before the expansion.
                updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist managerList = Audioplayer_1586826355_3eef03ea99_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    // Set shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for now
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_3eef03ea99.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

        /**
         * Moves the service onto a new version of its playlist without losing its place, copying
         * the service's current track index and state into newList and handing newList over. A
         * service list from another playlist is left as it is.
         */
        private void syncServicePlaylist(Playlist newList) {
            if ((audioService == null) || (newList == null)) {
                return;
            }
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verifyState();

                // Callers assign newList to playlist first, so this compares the service list with
                // newList itself and skips the index search when they are identical.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Find the service's current track in the new list
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service list's index is kept only if the item there is the service's
                    // current item; otherwise the current item is searched in newList with indexOf
                    // and then with indexOfUri.
                    if ((trackIndex == -1) || !AudioItem.sameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newList.indexOf(item);
                            if (trackIndex == -1) {
                                // Fall back to finding the item by its URI
                                trackIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in newList leaves its current index unchanged.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // Copy player state to the new list
                newList.playbackState = audioService.getState();
            }

            // Set the new list
            audioService.setPlaylist(newList);
            // The start position is reset together with each playlist hand-over, as in every other
            // place that calls setPlaylist.
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives nothing; its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for each playlist uri with the files on disk and with
     * the service's playback state on a background thread; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] arrobject) {
            Playlist list = playlist;
            boolean updated = false;

            // Without a playlist or cache service there is nothing to reconcile and false is
            // returned.
            if ((list == null) || (cacheService == null)) {
                return updated;
            }

            boolean networkAvailable = NetworkState.isAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (audioService != null) {
                String uri;
                AudioItem item;
                boolean isActiveQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                // Outside the active queue the comparison item is AudioItem.empty(), so
                // serviceMatches compares against an empty item.
                AudioItem serviceItem = (isActiveQueue) ? audioService.getCurrentItem() : AudioItem.empty();

                // Check each item in the playlist and try to match the state
                int playlistSize = playlist.size();
                // Cancellation is checked before each item, so onStop's cancel stops the loop
                // between items.
                for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                    item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    boolean serviceMatches = item.matches(serviceItem);
                    if (cacheService.contains(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // A downloaded record loses its flag when the network is unavailable
                            // or its file is gone.
                            if (!(networkAvailable && cacheFileExists(cacheItem.fileName))) {
                                cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (networkAvailable && cacheFileExists(cacheItem.fileName)) {
                                cacheService.setDownloaded(uri, true);
                            } else {
                                cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED items are queued again when downloads are allowed and the item is
                        // downloadable and not a live stream.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cacheService.enqueueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActiveQueue || !serviceMatches)) {
                            cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }

                    // The service's current item gets STREAMING, PLAYING or PAUSED to match the
                    // service; any other service state leaves the record unchanged.
                    if (isActiveQueue && serviceMatches) {
                        CacheItem.CacheState stateToUse;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                stateToUse = CacheItem.CacheState.STREAMING;
                            } else {
                                stateToUse = CacheItem.CacheState.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            stateToUse = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        cacheService.setState(uri, stateToUse);
                        updated = true;
                    }
                }
            } else {
                // Without a service only the downloaded flags are reconciled, using the same file
                // and network checks as above.
                int playlistSize = playlist.size();
                for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (cacheService.contains(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (networkAvailable && cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (networkAvailable && cacheFileExists(cacheItem.fileName)) {
                                cacheService.setDownloaded(uri, true);
                            } else {
                                cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task does not redraw the
            // list.
            Boolean updated = (Boolean) result;

            if (isCancelled()) {
                return;
            }
            if (updated && (recyclerView != null)) {
                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
