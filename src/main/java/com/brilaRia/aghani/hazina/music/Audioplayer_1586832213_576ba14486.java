/*
 * Runs the audio player screen: it shows a playlist in a RecyclerView, drives a bound AudioService
 * through start-service intents, and mirrors the service state in the bottom controls, seek bar
 * and track title. In onCreate the playlist is either built straight from resource arrays or
 * requested from the playlist manager service, whose local broadcasts later hand back a loaded or
 * expanded playlist. onStart binds the audio service and registers three local receivers; onStop
 * undoes both and, for expandable playlists, saves the list, so the two calls stay paired. The
 * activity and the service may share one Playlist object, and isPlayingThisPlaylist decides
 * whether a control acts on the service or only on the local selection. Shuffle and repeat modes
 * are stored in shared preferences and copied onto both playlists, while per-track context actions
 * cover sharing, track info dialogs, cache downloads and setting a sound once the write-settings
 * and storage permissions are granted.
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
 * Implements View.OnClickListener for the bottom control buttons, and the adapter's track-click
 * and context-menu callbacks, so row taps reach onTrackSelected and long presses build their menu
 * in onCreateTrackContextMenu.
 */
public class Audioplayer_1586832213_576ba14486 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {

    /*
     ******************* Constants
     */

    // Constants - Cache
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * CACHE_FILENAME is selected as the cache service's working cache, and this per-screen file
     * name is passed to requestMerge; both calls happen in cacheConnection once the cache service
     * connects.
     */
    private static final String AUDIOPLAYER_1586832213_576BA14486_CACHE_FILENAME = "Audioplayer_1586832213_576ba14486_cache.dat";

    // Constants - Preferences

    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    /**
     * Both preference keys store an enum constant's name(). loadRepeatPref and loadShufflePref
     * turn the text back with valueOf, so renaming a RepeatMode or ShuffleMode constant makes an
     * older stored value throw IllegalArgumentException when it is read.
     */
    private static final String SHUFFLE_MODE_PREF_KEY = "PLAYLIST_MODE";

    // Constants - Request codes for the ringtone permission requests
    private static final int REQUEST_TYPE_RINGTONE = 1; // Set as ringtone
    /**
     * These three codes go out as runtime permission request codes and come back in
     * onRequestPermissionsResult, where each is mapped to a RingtoneManager type. The values are
     * not the same as those types, for example REQUEST_TYPE_ALARM is 3 but TYPE_ALARM is 4, so
     * always map through the switches rather than passing one as the other.
     */
    private static final int REQUEST_TYPE_NOTIFICATION = 2; // Set as notification sound
    private static final int REQUEST_TYPE_ALARM = 3; // Set as alarm sound
    /**
     * Request code of the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult acts only on this code, then retries the stored pending request.
     */
    private static final int REQUEST_TYPE_WRITE_SETTINGS = 50; // Set write settings permission

    // Constants - Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog IDs: onCreateDialog builds each dialog once, onPrepareDialog refills it on
     * every showDialog, and removeDialog discards it so that the next showDialog builds a fresh
     * one.
     */
    private static final int DIALOG_GETTING_METADATA = 3;

    // Constants - Send intents
    private static final String SEND_INTENT_TYPE = "text/plain";

    /*
     ******************** Static variables
     */
    // Static variables - flags
    private static boolean firstRun = true;

    // Static variables - data objects
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /*
     ******************** Instance variables
     */

    // Instance variables - Swatch colors
    private int toolbarColor;

    // Instance variables - Status text
    private String statusText;

    // Instance variables - Audio service and cache
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and set to null in
     * onStop; the null check in onStart keeps a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound; // True if the audio cache service is bound to the activity
    /**
     * Set only by cacheConnection and always read with null checks: when it is null the download
     * and delete actions fall back to starting AudioCacheService with an intent, cancel and
     * rewind-progress do nothing, and CacheSyncTask skips its work.
     */
    private AudioCacheService cacheService;

    // Instance variables - Set Ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Instance variables - Playlist manager service
    private PlaylistManagerReceiver playlistReceiver;

    // Instance variables - Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Instance variables - Task which keeps the playlist and cache service in sync
    private Audioplayer_1586832213_576ba14486.CacheSyncTask cacheTask;

    // Instance variables - Track info dialog box
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is saved in onSaveInstanceState
     * while the dialog shows, reapplied by a posted scroll in onPrepareDialog, and reset to 0 by
     * showTrackInfo for each new track.
     */
    int trackInfoScrollY;

    // Instance variables - Track info data being downloaded
    String trackInfoTitle;
    /**
     * These strings hold the contents of the track info dialog between the metadata callback and
     * onPrepareDialog. They are written to and read from the saved instance state so the dialog
     * can be refilled after recreation; a null or empty value hides the matching section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set when a fetch starts and cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy;
     * it is saved as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;

    // Instance variables - Task which downloads and extract track info
    TrackInfoTask trackInfoTask;

    // Instance variables - last page that could not be parsed (shared with non-UI thread)
    volatile String lastBadHtml;

    // Instance variables - playlist state
    private boolean playlistExpandable;
    /**
     * Asks the next point where both the playlist and the service exist to play track 0 when no
     * autoPlayTrack is set. onCreate resets it to false, and onServiceConnected and
     * refreshPlaylistView clear it once they have acted on it.
     */
    private boolean autoPlayPending;

    // Instance variables - other
    private boolean retainingInstance;

    /*
     * Instance variables - Playlist view interface
     */
    protected RecyclerView recyclerView; // The RecyclerView that displays the playlist.
    protected LinearLayoutManager layoutManager; // Manages layout of the RecyclerView.
    private MenuItem refreshMenuItem; // The refresh menu item
    /**
     * Lets startRefreshSpin be called before onCreateOptionsMenu has found the refresh item; menu
     * creation then starts the spin. The flag is also saved across recreation.
     */
    private boolean startProgressWhenReady; // True if the progress wheel should be started
    private boolean refreshNeeded; // True if the refresh action is shown.

    /*
     ********************* Track Info dialog box
     */
    boolean showingTrackInfo;

    /*
     ********************* Playlist state variables
     */

    private Playlist playlist; // The playlist
    private CacheLoader cacheLoader;

    /*
     * Player state variables
     */
    private SeekBar seekBar; // The progress bar.
    private TextView currentTimeView; // The current time code.
    private TextView totalTimeView; // The total track time code.
    private TextView trackTitleView; // The track title.
    private ImageButton playButton; // The play button.
    private ImageButton pauseButton; // The pause button.

    /*
     * Other instance variables
     */
    int defaultTitleId = -1;
    /**
     * pendingRequestType and pendingTrackIndex form one pending ringtone request, and -1 in either
     * means none. They are filled before any permission dialog or settings screen opens, because
     * the answer arrives in a separate callback, and the callbacks that end the request reset both
     * to -1.
     */
    private int pendingRequestType = -1; // Pending permission request type
    private int pendingTrackIndex = -1; // Track index of the pending permission request
    private PlayerType playerType = PlayerType.STREAM; // The player type for the audio service
    private Toast toast = null; // Used to display messages
    /**
     * Replaced in applyToolbarColors, either by the toolbar theme's contrast color or by the
     * swatch title color; the play, pause, prev and next buttons and the time texts use it, and
     * the indicator methods use it for active modes and inactiveColor for inactive ones.
     */
    private int accentColor = 0xDFFFFFFF; // The accent color, derived from the toolbar color
    private int inactiveColor = 0xDFFFFFFF; // Color to use for inactive UI elements
    /**
     * serviceBound and serviceBindRequested together keep onStart from calling bindService twice:
     * the request flag is set at once, while serviceBound only turns true in onServiceConnected.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false; // True if the audio service is bound to the activity
    private boolean serviceBindRequested = false; // True if a bind to the audio service was requested
    /**
     * ringtoneAllowed, notificationAllowed and alarmAllowed gate both the context menu entries
     * added in onCreateTrackContextMenu and the matching group cases in onContextItemSelected, so
     * an entry that is not offered is also not acted on.
     */
    private boolean ringtoneAllowed = false; // Ringtones allowed
    private boolean notificationAllowed = false; // Notification sounds allowed
    private boolean alarmAllowed = false; // Alarm sounds allowed
    private boolean shareAllowed = true; // Sharing allowed
    /**
     * When true, onCreateOptionsMenu shows share as an always-visible icon; when false it removes
     * the share item from the options menu.
     */
    private boolean shareInActionBar = true; // True to show share as an action with an icon
    private boolean timeVisible = false; // True if the "current time" display is visible (used for blinking)
    /**
     * Created together with the activity on the main thread, so runnables posted from the metadata
     * callbacks and error paths run on the UI thread.
     */
    private final Handler handler = new Handler(); // Handler used to post UI updates.
    private int rotation = -1; // Device rotation at time of activity creation
    /**
     * Read from the launching intent's AutoPlayTrack extra in onCreate. It is acted on in
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service, and reset to -1 there so the track starts once.
     */
    private int autoPlayTrack = -1; // Track index to play when playlist is loaded (-1 for none)

    /**
     * Connects the UI to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs after bindService from onStart or playTrack. The order matters: the service
        // reference is stored before refreshPlaybackUi, and the shared-playlist decision below
        // runs before the autoplay step, so playTrack hands the service the playlist object that
        // will stay current.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Set the audio service
            ServiceBinder binder = (ServiceBinder) service;
            // The checks below allow audioService to be null after this line.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlaybackUi();

            // If the service is paused on this playlist, blink the current time
            if (audioService != null) {
                // Blinking starts only when the service is paused on this same playlist; a pause
                // on another playlist leaves the time display steady.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // Determine whether to use the playlist in the audio service or the activity.
            if (playlist != null && audioService != null) {
                // If the service holds no tracks, the activity's playlist becomes the service's.
                // If it holds the same playlist, the activity adopts the service's instance
                // instead, so both refer to one object. A different playlist in the service is
                // left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // No playlist in the service. Use the activity playlist.
                    audioService.setPlaylist(playlist);
                    // The same pair of calls, startPosition 0 and setAutoResume(false), follows
                    // most playlist hand-overs in this class, for example in playTrack and in the
                    // pause, stop and rewind actions.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {

                    // Does the service playlist match the activity playlist? If so, use it.
                    if (playlist.isSamePlaylist(serviceList)) {

                        // From here the activity and service share this Playlist object, so
                        // setCurrentIndex, shuffle or mode changes made through either reference
                        // are seen by the other.
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the view
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        // The adapter is switched to the service's object as well, so the rows
                        // read the same current index and states as the service.
                        if (adapter != null) { adapter.setPlaylist(serviceList); }
                    }
                }

                // Play the pending autoplay track, if any.
                if (autoPlayTrack >= 0) {
                    // A specific autoPlayTrack wins over autoPlayPending; both are cleared here so
                    // that refreshPlaylistView does not start the track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // No particular track to autoplay: play the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the indicators with the loaded modes
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn with the modes from getShuffleMode and getRepeatMode,
            // which prefer the stored preferences over either playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears the bound flag; audioService keeps its last reference, so code guarded by
        // audioService != null can still reach it until onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the UI to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and marks it bound, then selects CACHE_FILENAME as the cache
        // and passes the per-screen file to requestMerge. From then on the download, delete,
        // cancel and rewind-progress actions call the service's methods instead of starting it
        // with intents.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Set the cache service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Assign the cache file names
            cacheService.selectCache(CACHE_FILENAME);
            cacheService.requestMerge(AUDIOPLAYER_1586832213_576BA14486_CACHE_FILENAME);

        }

        // Clears the bound flag; cacheService itself is kept, so the null checks elsewhere still
        // see the old reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache loader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    /**
     * Blinks the current time while playback is paused: each run flips currentTimeView between
     * visible and invisible. It is started for Paused states and stopped by stopTitleBlink;
     * Blinker decides when run is called.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (currentTimeView != null) {
                                                    // Shows or hides the time, then flips the flag, so
                                                    // each tick alternates. stopTitleBlink stops the cycle
                                                    // and makes the view visible again.
                                                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                                                    timeVisible = !timeVisible;
                                                }
                                            }
                                        });

    /**
     * Polls the service position and moves the seek bar and time text, reposting itself every 1000
     * ms while the service reports isPlaying, so the chain ends by itself once playback stops. A
     * position of -1 shows 0:00, and a seek bar set to null by onStop also ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Get the AudioService position only if service and views are still available
            if (audioService != null && seekBar != null) {
                int newPos = audioService.getPosition();
                if (newPos != -1) {
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                } else {
                    seekBar.setProgress(newPos);
                    setCurrentTimeText("0:00");
                }

                // If the playlist is playing, schedule the next position update in 1000 milliseconds
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586832213_576ba14486_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so its state is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Get the ringtone type name for a given ringtone type
     * @param ringtoneType  One of RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2), or
     *                      TYPE_ALARM (4)
     * @return The matching string resource text
     * @throws IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(strId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled here. The result code is not used:
        // whether access was granted is read again with canWriteSettings. If granted and a request
        // is pending, it continues to the storage permission step in applyRingtoneWithPermission;
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_TYPE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Clear pending request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Click handler for music playback buttons
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Play, pause and stop always go to the service through startService with the service's
        // own action strings, and do nothing before the service has connected. Prev and next go to
        // the service only while it plays this playlist; otherwise they just move the local
        // selection.
        int vId = v.getId();
        if (vId == R.id.play) {
            // Play hands the service the current activity playlist every time, then starts from
            // the playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                // Start the audio service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index follows the playlist's current selection, which prev and next move
                // while the service is not playing this list, so a user can pick a track with them
                // and then press play.
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.logEvent("Audio", "Play", "Audioplayer_1586832213_576ba14486");
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            // When the service plays this playlist its previous action moves playback; otherwise
            // only the local current index moves and the list is redrawn to show the new
            // selection, leaving whatever the service plays untouched. Next works the same way.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (vId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Update the shuffle mode in the playlists and save in persistent storage
            Playlist.ShuffleMode newMode;
            // Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other
            // value becomes SEQUENTIAL, each with a toast naming the new state.
            switch (getShuffleMode()) {
                case SEQUENTIAL: // Currently in sequential mode. Switch to shuffle
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                case SHUFFLE:
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (vId == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example two presses
            // starting from OFF leave ALL_TRACKS and show the repeating_all_songs toast.
            switch (getRepeatMode()) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for every group handled here; an id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist position as item id and the action as group id, as
        // added in onCreateTrackContextMenu. Here id is a track index.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        String title;

        // Group values must stay in step with the ones used in onCreateTrackContextMenu.
        switch(item.getGroupId()) {
            // Ringtone, notification and alarm take the same path: with write-settings access the
            // storage permission step runs at once; without it the user is first sent to the
            // settings screen and onActivityResult resumes with the same request type and index.
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_TYPE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, id);
                    }
                }
                break;
            }
            case 2: { // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_TYPE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, id);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_TYPE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_TYPE_ALARM, id);
                    }
                }
                break;
            }
            case 4: { // Share
                // Shares a text describing the chosen row, not necessarily the playing track; a
                // missing playlist or item shows an error toast instead of sending anything.
                if (shareAllowed) {
                    // Get the selected audio item
                    Intent sendIntent = null;
                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Send an intent with the text describing the track
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, DefaultTitleHelper.getTitle(Audioplayer_1586832213_576ba14486.this, defaultTitleId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType(SEND_INTENT_TYPE);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else {
                        Toast toast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_METADATA then starts the metadata task for trackInfoItem.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;
            // Downloads a downloadable, non-live track and plays it once the download ends, by
            // giving the cache service a PendingIntent for the audio service's PLAY action. That
            // intent carries the track index, the playlist id, the manager's action prefix, the
            // title when present and a second PendingIntent for the manager's load intent on the
            // saved playlist file.
            case 11: {
                    // Download the item and play it when done
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(id);
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {

                            // Create the play intent
                            int requestCode = RequestCodes.next();
                            title = selectedAudioItem.title;
                            Intent playIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);

                            // Let the service know where to get the playlist
                            if (playlist != null) {
                                playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1586832213_576ba14486_PlaylistManager.getActionPrefix());

                            // Let the audio service know the title
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", title);
                            }

                            // Create the load intent
                            Intent loadIntent = Audioplayer_1586832213_576ba14486_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1586832213_576ba14486_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(): intents that differ only in extras count as
                            // equal for PendingIntent, so a shared code would let one reuse the
                            // other's extras.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Get a PendingIntent for the play intent
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {

                                // Download the item and auto-start when downloaded.
                                if (cacheService != null) {
                                    // The cache service method is used when bound; otherwise the
                                    // same download is requested by starting AudioCacheService
                                    // with the DOWNLOAD action and the autoplay extras, so the
                                    // request goes out either way.
                                    cacheService.download(selectedAudioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Download directly to cache
                                    Intent downloadIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selectedAudioItem.uri);
                                    downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1586832213_576ba14486");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without playback; live streams and items that isDownloadable
            // rejects are skipped without a message.
            case 12: {
                // Download the item to the cache
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedAudioItem.uri);
                        } else {
                            // Download directly to cache
                            intent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selectedAudioItem.uri);
                            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13: // Stop download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null) {
                        cacheService.cancelDownload(selectedAudioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, the same as tapping it.
            case 14:
            case 15: // Play
                playTrack(id);
                Analytics.logEvent("Audio", "Play", "Audioplayer_1586832213_576ba14486");
                break;
            // Pause, stop and rewind act on the service only when it plays this playlist and the
            // chosen row is its current index; for any other row pause and stop do nothing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean itemIsPlaying =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (itemIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1586832213_576ba14486.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean itemIsPlaying =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (itemIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1586832213_576ba14486.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and resets the saved progress for
            // the track's uri; for another row only the saved progress is reset, which needs the
            // cache service. The list is redrawn in both cases so rows show the reset position.
            case 18: // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean itemIsPlaying =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (itemIsPlaying) {
                        // Item is playing. Seek to the start.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The saved position is keyed by the track's uri, playlist.getUri(id).
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }

                        // Refresh the playlist adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }

                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);

                            // Refresh the playlist adapter
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by starting AudioCacheService
            // with the DELETE action when it is not bound.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedAudioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selectedAudioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order matters: the controls are inflated and wired before the playlist view, the saved
     * state is restored before choosing how to load the playlist because showingTrackInfo and
     * trackInfoItem change the accepted playlist age, and applyToolbarColors runs last so the
     * inflated controls exist when it tints them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audioplayer_1586832213_576ba14486_activity_title);

        // Music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with NO_ID, so the inflated root keeps whatever id the
        // music_controls layout gives it; a failed inflate hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Wire playlist buttons to their Click handler
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) { b.setOnClickListener(this); }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) { b.setOnClickListener(this); }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) { b.setOnClickListener(this);  }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) { b.setOnClickListener(this); }

        // Create the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Unlike the buttons, the recycler view is used without a null check, so the audio_main
        // layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default title?
        if (defaultTitleId == -1) {
            // -1 means no title chosen yet.
            defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);
        }

        //  Restore the saved state
        boolean refreshPlaylistIfShowingTrackInfo = false;
        // Restores the dialog, status and refresh flags written in onSaveInstanceState; the key
        // strings, including LastBad7Html, must match the ones used there exactly.
        if (savedInstanceState != null) {

            // See if we're already showing the track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Set when a track info dialog was open or a metadata fetch was under way, which makes
            // the saved-playlist load below accept no age at all.
            refreshPlaylistIfShowingTrackInfo = showingTrackInfo;

            // Get the last page that could not be parsed.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item whose track info is being fetched (null if none)
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                refreshPlaylistIfShowingTrackInfo = true;
            }

            // Retrieve the track info data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Retrieve the scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // If we're showing regular status text, restore it
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view, before any service
            // update can replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Start progress UI when action bar ready
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Do we need the refresh action bar item?
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is the playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Parse intent arguments if present
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Load the playlist, if possible
        if (!Audioplayer_1586832213_576ba14486_PlaylistManager.isLoadingOrExpanding(this)) {
            // When Playlist.isExpandable reports true for the track type and file arrays, the list
            // comes from the playlist manager, which answers by broadcast; otherwise the tracks
            // are read from the resource arrays, the stored modes applied and the list shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586832213_576ba14486_track_types,
                    R.array.Audioplayer_1586832213_576ba14486_track_files);
            if (playlistExpandable) {
                // refreshNeeded keeps the Refresh menu item for expandable playlists only;
                // onCreateOptionsMenu removes it otherwise.
                refreshNeeded = true;

                // Load the saved playlist if it is at most 86,400,000 milliseconds (24 hours) old,
                // or reload it immediately when track info is being shown.
                long maxAgeMillis = ((!showingTrackInfo && !refreshPlaylistIfShowingTrackInfo) ? 86400000L : 0L);
                // Example: a fresh start with no dialog asks for a saved playlist up to 86,400,000
                // ms old, while a recreation that was fetching track info passes 0.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the playlist built in expandPlaylist; keep the
                // two equal.
                builder.id = "Audioplayer_1586832213_576ba14486/playlist_0";
                Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Audioplayer_1586832213_576ba14486_track_files, R.array.Audioplayer_1586832213_576ba14486_track_titles,
                        R.array.Audioplayer_1586832213_576ba14486_track_descriptions, R.array.Audioplayer_1586832213_576ba14486_track_types);
                // The resource-built playlist gets the stored modes and this activity's class
                // name; with no playlist or service yet, getShuffleMode and getRepeatMode read the
                // preferences, and fall back to SEQUENTIAL and OFF only without them.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Reached when the playlist manager is still loading or expanding, for example after a
            // recreation in the middle of a load; no new request is sent and the result arrives by
            // broadcast. Only a fresh start computes the expandable flag here; otherwise it came
            // from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586832213_576ba14486_track_types,
                        R.array.Audioplayer_1586832213_576ba14486_track_files);
            }

            // If the manager is expanding, the refresh spinner starts now, or is deferred through
            // startProgressWhenReady until the menu exists.
            if (Audioplayer_1586832213_576ba14486_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Set default volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Get the rotation at the time the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the default toolbar colors
        applyToolbarColors(-1);

    }

    /**
     * Creates the dialog specified in arguments.
     * @param dialogId      The ID of the dialog to create
     * @return              The created dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The track info view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view. Both the OK button and
            // cancelling clear showingTrackInfo, so a closed dialog is not saved as showing.
            case DIALOG_TRACK_INFO:
                // Create the dialog view. It is filled in onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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

            // Cancelling the progress dialog cancels the running metadata task, forgets the item
            // and removes the dialog, so the next request builds it again.
            case DIALOG_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
            break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Runs after onCreate, so refreshNeeded is already decided. It also starts a spin requested
     * earlier, because startRefreshSpin can only expand the action view once refreshMenuItem has
     * been found here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu and add items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share as an action?
        if (shareInActionBar) {
            // Yes. Show it with a share icon
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No. Remove the share command.
            menu.removeItem(R.id.share);
        }

        // Need the Refresh option?
        if (refreshNeeded) {
            // Yes. Get the refresh item and start the progress UI if it is pending.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed starts now that the refresh item has been
            // found.
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            // No. Remove the Refresh option.
            refreshMenuItem = null;
            // With refreshMenuItem null, later startRefreshSpin calls only set the deferred flag
            // and stopRefreshSpin only clears it.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Find the layout to add the ad to
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the metadata task and forgets its item so no track info work remains tied to this
     * instance, then drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Dispose of the audio service reference
        audioService = null;

        super.onDestroy();
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
     * accentColor; OFF and any other value show the repeat icon in inactiveColor, so the tint, not
     * the icon, tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case ONE_TRACK: // Single track is active
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                default:
                case OFF: // Repeat is off
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only SEQUENTIAL sets the drawable; SHUFFLE keeps the current icon and changes only its tint
     * to accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * handled decides whether the superclass also sees the item. The repeat entries count as
     * handled only with a playlist, and the shuffle entries never set it, so after changing the
     * mode they are passed to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // This entry shows the no_current_track toast whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshPlaylistView can
                // return the list to it when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586832213_576ba14486");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            // Prefers the service's loaded track: the listening_to text with the now-playing
            // title, unless that is empty or equals no_track, then a space and the uri for remote
            // items. Without a loaded track it describes the activity's current item, and it falls
            // back to the default title when nothing was built. Example: a loaded remote item
            // titled Radio gives the listening_to text for Radio, a space, then its uri.
            case R.id.share:
                {
                    String nowPlayingText = "";
                    if (audioService != null && audioService.isTrackLoaded()) {

                        // Get the current track name from the audio service
                        String currentTrack = audioService.getNowPlayingText();
                        if (currentTrack != null && currentTrack.length() > 0 &&
                                !currentTrack.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, currentTrack);
                        }

                        // Add the address of the current track if it has a web link.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (nowPlayingText.length() > 0) {
                                    nowPlayingText = nowPlayingText + " ";
                                }
                                nowPlayingText = nowPlayingText + currentItem.uri;
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Not loaded, but we've got the selected track. Share that.
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    // Did we get a now-playing text? If not, get the default text
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, DefaultTitleHelper.getTitle(Audioplayer_1586832213_576ba14486.this, defaultTitleId));
                    }

                    // Send an intent with that text
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType(SEND_INTENT_TYPE);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(sendIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even before the service connects, in which case nothing
            // is sent.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1586832213_576ba14486.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and the playlist's state whenever the screen leaves the
     * foreground, and clears retainingInstance, which onRetainCustomNonConfigurationInstance sets
     * during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save our list position
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Set up the dialog with the current data
     * @param dialogId  The ID of the dialog to prepare
     * @param dialog    The dialog to present to the user
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The view is only filled while showingTrackInfo is true. Each optional section
                // (artist, album, year, trackInfoShoutcast, description) shows its heading, line
                // and text together or hides all three with GONE, so an empty value leaves no gap.
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Description is last
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog content has been laid out; ScrollView clamps scrollTo to
                            // the current content height, so scrolling earlier could stop short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;
            case DIALOG_GETTING_METADATA:
                // Starts one of three metadata tasks for trackInfoItem, each reporting through a
                // TrackInfoCallback to showTrackInfo, which swaps this progress dialog for the
                // info dialog. The running task is stored in trackInfoTask so cancelling the
                // dialog can stop it.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live stream. Get the metadata from the stream server, unless its
                        // page already failed to parse.
                        String fileUrl = audioItem.uri;
                        // A live stream whose URL equals lastBadHtml skips the network fetch and
                        // shows the dialog with empty metadata at once; a failed fetch stores its
                        // URL there, so a stream's page is requested again only until it fails
                        // once.
                        if (differsFromLastBadHtml(fileUrl)) {
                            trackInfoItem = audioItem;
                            TrackInfoCallback notifier = new TrackInfoCallback() {
                                @Override
                                public void onMetadataTaskComplete(StreamMetadata result) {
                                    if (result == null) {
                                        // Remember the page so that it isn't retried.
                                        lastBadHtml = audioItem.uri;
                                        result = StreamMetadata.empty();
                                    }
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            HtmlMetadataTask task = new HtmlMetadataTask(notifier);
                            trackInfoTask = task;
                            task.execute(fileUrl);

                        } else {
                            // The page failed before, so don't retry.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        // Not a live stream. Read the metadata from the file.
                        trackInfoItem = audioItem;

                        TrackInfoCallback notifier = new TrackInfoCallback() {
                            @Override
                            public void onMetadataTaskComplete(StreamMetadata result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        // Assets are opened here as a file descriptor, under playlist.folder when
                        // it is set: with folder songs and uri a.mp3 the task gets songs/a.mp3. A
                        // failed open clears the pending item and task and removes the progress
                        // dialog through a post.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(notifier);
                            trackInfoTask = assetMetadataTask;

                            try {
                                // Open the asset, which may be in the playlist folder
                                String assetFilename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                assetMetadataTask.execute(getAssets().openFd(assetFilename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_METADATA);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets pass their uri to
                            // FileMetadataTask.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(notifier);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // so the removal runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {

                                // Get rid of the dialog
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                }
            break;
            default:
                break;
        }
    }

    /**
     * Returns false for a null url or one equal to lastBadHtml; while lastBadHtml is still null,
     * any non-null url returns true.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Checks the submenu entries matching getShuffleMode and getRepeatMode each time the menu is
     * prepared, so they follow changes made with the indicator buttons. Repeat falls back to
     * repeat_mode_off for any mode other than ALL_TRACKS or ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeSubItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeSubItem = modeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeSubItem = modeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeSubItem != null) {
                    modeSubItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem modeSubItem = null;
                int repeatSubMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatSubMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatSubMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                modeSubItem = modeSubMenu.findItem(repeatSubMenuItemId);
                if (modeSubItem != null) {
                    modeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, because each request asks for WRITE_EXTERNAL_STORAGE
     * alone. A grant sets the sound for pendingTrackIndex; a denial or an empty result does
     * nothing. Either way the pending request is cleared afterwards, so the ringtone step runs at
     * most once per request. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clear pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are checked. The manager's stored status decides: EXPANDED starts
     * a new expansion, SAVED reloads the saved file if it is at most 24 hours old, and any other
     * status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // Check whether the playlist was expanded or saved while the activity was stopped.
            PlaylistStatus status = Audioplayer_1586832213_576ba14486_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is at most 24 hours old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we are retaining our internal UI state
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Save the activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we're still loading track info, let the next instance of this activity know.
        final AudioItem audioItem = trackInfoItem;
        // The item is written only when a fetch is pending, so onCreate reads its absence as no
        // fetch under way.
        if (audioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
        }

        // Save the last page that could not be parsed
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save whether we're showing a track info dialog box
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If we're showing track info, save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live view only while the dialog shows;
            // otherwise the key is not written and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Start the progress UI once the refresh item is ready
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Is the refresh action needed?
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Is the playlist expandable?
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText may be null here; onCreate only restores the title when it is non-null.
        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * Bind the service when the activity is started
     */
    @Override
    public void onStart() {
        // Binding, the three receivers and refreshPlaybackUi are set up here and undone in onStop,
        // so the screen follows the service only while it is visible. The player type is reread
        // from the stored preferences on every start.
        super.onStart();

        // Get the preferred stream type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the bound audio service
        if (!serviceBound) {
            // serviceBindRequested prevents a second bind while the first connection is still
            // pending; playTrack also sets it when it binds on its own.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent bindIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.START", null, Audioplayer_1586832213_576ba14486.this, AudioService.class);
                bindIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);

                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // These actions must match the strings AudioServiceReceiver compares against; adding a
            // broadcast means changing both places.
            IntentFilter intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audioplayer_1586832213_576ba14486.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audioplayer_1586832213_576ba14486.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist manager broadcasts
        if (playlistReceiver == null) {
            // Each action listed here needs a matching branch in PlaylistManagerReceiver, which
            // compares the same strings.
            IntentFilter intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audioplayer_1586832213_576ba14486.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes even before the service connects; with no service refreshPlaybackUi shows the
        // idle state, and onServiceConnected refreshes again once connected.
        refreshPlaybackUi();
    }

    /*
     * Unbind the service when the activity is stopped
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist
        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding, so two writes to the
            // playlist file do not overlap; an expansion started by expandPlaylist is already
            // asked to save when done.
            if (!Audioplayer_1586832213_576ba14486_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop and dispose of the cache task
        if (cacheTask != null) {
            // Cancelling makes the CacheSyncTask loop stop at its next isCancelled check, and
            // AsyncTask then calls onCancelled instead of onPostExecute, so no list refresh
            // follows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the activity from the Audio Service
        if (serviceBindRequested) {
            // Unbinds whenever a bind was asked for, connected or not. serviceBindRequested is
            // reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // We'll have to reinitialize the UI
        trackTitleView = null;
        // Dropping the cached title view and seek bar makes the next refreshPlaybackUi look them
        // up again, and makes progressRunnable stop once it sees a null seek bar.
        seekBar = null;

        // Stop the refresh spin
        stopRefreshSpin();

    }


    /**
     * A swatch color of -1 means none: the control bar keeps its background, and
     * applyToolbarColors gets the title color, which may also be -1 and is then taken from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called with -1 from onCreate and with the swatch title color later. inactiveColor starts
     * equal to the accent color and is replaced by the theme's secondary color when a toolbar
     * theme resolves; shuffle and repeat are tinted inactive here, and the indicator methods
     * retint them for active modes.
     */
    private void applyToolbarColors(int accentColor) {
        // -1 means: take the accent color from the toolbar theme
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and accentColor then keeps its
            // previous value.
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // Inactive colors
        this.inactiveColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), this.accentColor);
        }

        // Bottom music control colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows track info. Posts the dialog changes to the handler.
     * @param item      The item associated with this track info
     * @param metadata  The track metadata
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and item are cleared before posting, so a cancel of the progress dialog
        // arriving in between finds no task to cancel and leaves the pending dialog change alone.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Remove the "getting track info" dialog and show the info dialog instead.
                    removeDialog(DIALOG_GETTING_METADATA);
                    String shoutcast;
                    // The comparison with StreamMetadata.empty() is by reference: only the instance
                    // it returns counts as having no data.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Example: item title Station and song title Song give Station, a blank
                        // line, then Song; an empty song title leaves just Station. The status
                        // text has five lines: online or offline from status, current and unique
                        // listeners, peak, maximum and bitrate.
                        String nl = System.getProperty("line.separator");

                        // Add the stream title to the track title
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title);

                        // Server status
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                // Current listeners
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                // Peak listeners
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                // Max listeners
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                // Bitrate
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    else {
                        // No shoutcast data. Use the track's normal title.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Only the shoutcast data is shown for now.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description is unchanged.
                    trackInfoDescription = item.description;

                    // Start display of the track info at the top of the scrollview
                    trackInfoScrollY = 0;

                    // Update state and UI
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog only fills
                    // the view while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of stacking
     * another; null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Play the clicked playlist item
     */
    @Override
    public final void onTrackSelected(int position) {

        // Negative positions are ignored.
        if (position < 0) { return; }

        playTrack(position);

        // Perform analytics
        Analytics.logEvent("Audio", "Play", "Audioplayer_1586832213_576ba14486");

    }

    /**
     * Item ids carry the row position and group ids carry the action that onContextItemSelected
     * switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added
     * for an invalid position, and the ringtone entry also needs hasPhoneRadio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Create the context menu

        if (playlist != null && playlist.isValidIndex(position)) {
            // Rows without an item still get the sound and share entries under the generic menu
            // title, but no track info entry.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refreshes player UI with currently-playing status info.
     */
    private void refreshPlaybackUi() {

        // Initialize UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The whole refresh depends on the seek bar being found; without it nothing else updates.
        // The idle branch resets every control to 0:00 and no_track, while the active branch
        // mirrors the service.
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {

                // No manual control of the seekbar
                seekBar.setEnabled(false);

                // Show that there's nothing playing
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking the current time
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

            } else {

                // Seekbar is enabled
                seekBar.setEnabled(true);

                // Update state/controls
                if (audioService.isTrackLoaded()) {
                    // The seek bar's range is the track duration, so progress can be set straight
                    // from getPosition.
                    int total = audioService.getDuration();
                    seekBar.setMax(total);

                    // Set now-playing text
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The service text replaces the title only when the title view was just
                        // reset, no text is stored, or no_track is shown, so an error message in
                        // statusText survives a refresh.
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    // Get the current position and position controls
                    String positionText;
                    int position;
                    // A position of -1 shows 0:00 with the bar at 0, and a duration of -1 shows
                    // 0:00 as the total.
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        positionText = TimeFormatter.format(duration);
                    } else {
                        positionText = "0:00";
                    }
                    setTotalTimeText(positionText);

                    // If the playlist is playing, schedule a position update in 1000 milliseconds
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling of progressRunnable, which stops itself
                        // when playback ends.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Let the user seek with the progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // User drags seek the service only when it plays this playlist, but the time
                    // text follows the drag in any case; setProgress calls from the updates arrive
                    // with fromUser false and are ignored.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update controls per status
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * True only with both a service and a local playlist that isSamePlaylist as the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*
     * Broadcast receiver for the Set Ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Nothing to do for either broadcast
            if (!"com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Broadcast receiver for the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service plays this activity's playlist, so
         * playback of a different playlist never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not playing this playlist, there's nothing to do
            if (!isPlayingThisPlaylist()) {
                return;
            }

            String message;

            if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for a
                // null or unknown value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before the track starts.
                    case Preparing: {
                        // Set the current track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        stopTitleBlink();

                        // Reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped: {

                        // The seek bar is looked up again if onStop dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking the current time
                        stopTitleBlink();

                        // Clear the now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared only when it shows real text; a no_track title
                            // stays, and a null statusText is left alone.
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing runs a full refresh, which also restarts the position polling.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        stopTitleBlink();

                        break;
                    }

                    // Paused starts the time blink; Preparing, Stopped and Playing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                }

                // Refresh the playlist to update the item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so the rows can show the new state.
                if (adapter != null) { adapter.notifyDataSetChanged(); }

            } else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {

                // Show the new position in the seekBar
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newMessage;
                // Example: an empty message shows no_track; a message arriving while the service
                // is Stopped and a title other than no_track is shown clears the title; otherwise
                // the message is shown as is.
                message = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");

                // An empty message means there is no track.
                if (message == null || message.length() == 0) {
                    newMessage = getString(R.string.no_track);
                } else {
                    // Clear the text if playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newMessage = "";
                        } else {
                            newMessage = message;
                        }
                    } else {
                        newMessage = message;
                    }
                }

                setTrackTitle(newMessage);
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {

                // Show any error in the status text
                message = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
                // The error text replaces the title and statusText; refreshPlaybackUi leaves it in
                // place unless the title view was reset or the text is null or no_track.
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /*
     * Broadcast receiver for the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Broadcast receiver to listen for broadcasts from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Answers to loadPlaylist and expandPlaylist arrive here. LOADED and EXPANDED install the
         * manager's current playlist, NOT_LOADED falls back to expanding, SAVED needs nothing, and
         * ERROR only stops the spinner for a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded. Update our copy and the audio service's copy.

                // Hand the new playlist to the service only if it has none or already has this one
                boolean updateService = true;
                // Because && binds tighter than ||, updateService ends false when there is no
                // service, or when the service holds a playlist that isSamePlaylist does not match
                // with the old activity playlist; a service with no playlist, or a matching one,
                // gets the new list. The field is read here, before the local variable below
                // shadows it.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Keep the current repeat mode and shuffle setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist field is replaced; they come from
                // preferences first, so the new playlist takes the user's stored settings.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist
                Playlist playlist = Audioplayer_1586832213_576ba14486_PlaylistManager.getCurrentPlaylist();

                // If the manager has no current playlist this broadcast changes nothing, not even
                // the saved file.
                if (playlist != null) {

                    // Got it. Update the activity variable and playlist.
                    Audioplayer_1586832213_576ba14486.this.playlist = playlist;
                    Audioplayer_1586832213_576ba14486.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1586832213_576ba14486.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audioplayer_1586832213_576ba14486.this.playlist);

                    // Refresh the UI and save the playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right away so the next start can load this copy; EXPANDED does not
                    // save here because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // The service is given the new playlist again after syncServicePlaylist;
                    // audioService cannot be null here, because updateService is false without it.
                    if (updateService) {
                        audioService.setPlaylist(Audioplayer_1586832213_576ba14486.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // time blink after the refresh.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }

                }

            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Issue a request to expand the playlist
                expandPlaylist();

            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The playlist has been expanded.

                boolean updateService = true;
                // Same precedence as in the PLAYLIST_LOADED branch. The flag stays true only for a
                // service with no playlist or one that isSamePlaylist as the activity's previous playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Keep the current repeat mode and shuffle setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist
                Playlist playlist = Audioplayer_1586832213_576ba14486_PlaylistManager.getCurrentPlaylist();

                // EXPANDED applies the list the same way as LOADED but without saving, and stops
                // the spinner even when no playlist came back.
                if (playlist != null) {

                    // Got it. Update the activity variable and playlist.
                    Audioplayer_1586832213_576ba14486.this.playlist = playlist;
                    Audioplayer_1586832213_576ba14486.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1586832213_576ba14486.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audioplayer_1586832213_576ba14486.this.playlist);

                    // Refresh the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(Audioplayer_1586832213_576ba14486.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the progress UI
                stopRefreshSpin();

            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the progress UI if expanding failed
                String statusType = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                // work here, since the spinner is only started for expansions.
                if (statusType != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusType);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Give the audio service the new playlist, keeping the current track of the service's
     * playlist when both hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service without a playlist simply gets
        // the new one. Otherwise, unless its playlist isIdentical to the field, a service playlist
        // that isSamePlaylist rejects is left untouched and the method returns before setPlaylist;
        // a matching one passes its current track to the new list, and the service's playback
        // state is copied before the new list is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.verifyState();
                // At the receivers' call sites the playlist field already holds newPlaylist, so
                // this compares the service's list with the new one; identical lists skip the
                // index search and only copy the playback state.
                if (!audioServicePlaylist.isIdentical(playlist)) {

                    // Leave the service alone if it holds another playlist
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The current track is found in up to three steps: the service playlist's
                    // current index if its item is still the service's current item, else the
                    // service item's position in the new list, else a match by uri. Example: the
                    // service plays a track whose row moved from 4 to 2; indexOf finds 2, which
                    // becomes the new current index. An index of -1 or out of range leaves the new
                    // list's index alone.
                    int playlistPosition = audioServicePlaylist.getCurrentIndex();
                    if (playlistPosition == -1 ||
                            !AudioItem.sameTrack(audioServicePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {

                        // Find the item of the audio service in the new playlist
                        AudioItem audioServicePlaylistItem = audioService.getCurrentItem();
                        if (audioServicePlaylistItem != null) {
                            playlistPosition = newPlaylist.indexOf(audioServicePlaylistItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(audioServicePlaylistItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }

                // Copy the player state
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks for the cache item's file name inside the cache service's folder; it returns false
     * without a bound cache service or with a null or empty name, so callers treat those like a
     * missing file.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFolder(), fileName).exists();
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this is always true there; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Reports true when no TelephonyManager is returned or its phone type is anything but
     * PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE gets false, which hides the ringtone
     * entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;

    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Builds the title followed by the non-empty album, artist and year in parentheses, comma
     * separated, then a space and the uri for remote items, and wraps the whole in the
     * listening_to string. Example: title Song, no album and artist Band give Song (Band); adding
     * album Live gives Song (Live, Band).
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText = trackTitle + " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                // Add the address if the item has a web link
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri is used as is; an empty uri leaves the text empty before
                // wrapping, and a null item is wrapped empty as well.
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, after write-settings access: it needs
     * WRITE_EXTERNAL_STORAGE. The request is stored first because both the dialog and the system
     * prompt answer later, and onRequestPermissionsResult then calls setRingtoneForItem. With the
     * permission already held, the code is mapped at once, e.g. REQUEST_TYPE_NOTIFICATION (2) to
     * TYPE_NOTIFICATION (2) and REQUEST_TYPE_ALARM (3) to TYPE_ALARM (4).
     */
    private void applyRingtoneWithPermission(int requestCode, final int trackIndex) {
        // Save the request so that the ringtone can be set in onRequestPermissionsResult.
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Show the rationale first if needed; otherwise, just ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button asks for the permission using
                // pendingRequestType as read at click time; the cancel button and dismissing the
                // dialog clear the pending request.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: // OK handler: Call requestPermission with pending request type
                                ActivityCompat.requestPermissions(Audioplayer_1586832213_576ba14486.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default: { // Clear the pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // Just request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Just apply it
            int ringtoneType;
            switch (requestCode) {
                case REQUEST_TYPE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneForItem(trackIndex, ringtoneType);
                    break;
                case REQUEST_TYPE_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneForItem(trackIndex, ringtoneType);
                    break;
                case REQUEST_TYPE_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneForItem(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            // The request was applied on this path already, so it is cleared right away.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the callers
     * treat BUTTON_POSITIVE as consent and anything else as refusal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step when write-settings access is missing: stores the request, explains why, and on
     * OK opens the system write-settings screen with REQUEST_TYPE_WRITE_SETTINGS, so
     * onActivityResult can resume the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Define the click handler for the permission dialog
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Open the settings screen. onActivityResult applies the ringtone.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data URI opens the settings screen on this app's own entry
                        // rather than the full list.
                        intent.setData(Uri.parse("package:" + Audioplayer_1586832213_576ba14486.this.getPackageName()));
                        startActivityForResult(intent, REQUEST_TYPE_WRITE_SETTINGS);
                        break;
                    default: {
                        // Clear the pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show the dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and for TYPE_RINGTONE a phone radio; the first failed check shows a toast
     * naming the problem. When all pass, SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtoneForItem(int index, int type) {
        // External storage is needed to set ringtones
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (playlist != null) {
                // Get the selected item
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams can't be used as ringtones.
                    if (audioItem.type.isLiveStream()) {

                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();

                    } else {

                        // Not a live stream. A ringtone needs a phone radio.
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {

                            // Let the service set the ringtone
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {

                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {

                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();

            }
        } else {

            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();

        }
    }

    /*
     * Save mode preferences to shared preferences storage
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Updates both playlists: the activity's list is reshuffled whenever SHUFFLE is chosen,
        // and the service's list only when its order differs from the activity's. When both are
        // one shared object the first shuffle already changed it, hasSameOrder is true, and it is
        // not shuffled twice. Choosing SEQUENTIAL only changes the mode fields.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean samePlaylist = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
            if (!samePlaylist && shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }

        // Update UI
        updateShuffleIndicator(shuffleMode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Show the new mode
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode while the
     * activity playlist gets the field; the preference is written afterwards, so getRepeatMode
     * returns this mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updateRepeatIndicator(repeatMode);

        // Save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }

        // Show the new mode
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference decides first; loadRepeatPref yields OFF when nothing was stored, so
     * the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /*
     * Load the saved shuffle/repeat modes.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        // A stored value matching no constant makes valueOf throw IllegalArgumentException, so
        // only names written by setRepeatMode should ever reach this key.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String repeat = prefs.getString(REPEAT_MODE_PREF_KEY, defValue);
            result = Playlist.RepeatMode.valueOf(repeat);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffle = prefs.getString(SHUFFLE_MODE_PREF_KEY, defValue);
            result = Playlist.ShuffleMode.valueOf(shuffle);
        }
        return result;
    }

    /**
     * The modes live in this named preferences file, apart from the per-activity getPreferences
     * file that saveScrollPosition and restoreScrollPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brilaRia.aghani.hazina.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Called from expandPlaylist, from onCreate while the manager is expanding, and from
     * onCreateOptionsMenu for a deferred start.
     */
    private void startRefreshSpin() {
        // startProgressWhenReady stays true until the refresh item exists
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a stop
     * before the menu exists also cancels a pending start.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        /*
         * Send an expand request to the PlaylistManager service. It notifies the activity
         * with a local broadcast when done.
         */

        // Create the service intent for the expand action
        Intent filterIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1586832213_576ba14486_PlaylistManager.class);

        // The manager's current playlist is replaced by an empty one carrying the fixed id and the
        // stored modes before the request goes out; the request carries the ids of the four track
        // resource arrays, the playlist file name and SAVE_AFTER_EXPANDING set to true.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audioplayer_1586832213_576ba14486/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1586832213_576ba14486_PlaylistManager.setCurrentPlaylist(builder.build());

        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1586832213_576ba14486_track_files);
        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1586832213_576ba14486_track_titles);
        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1586832213_576ba14486_track_descriptions);
        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1586832213_576ba14486_track_types);
        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586832213_576ba14486_playlist.json");
        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(filterIntent);
        startRefreshSpin();
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only up to maxAgeMilliseconds
     * old; the answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        // Create the service intent for the load action
        Intent playlistManagerIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.action.LOAD", null, Audioplayer_1586832213_576ba14486.this, Audioplayer_1586832213_576ba14486_PlaylistManager.class);

        // The same file name is used by expandPlaylist, savePlaylist and the load intent in the
        // download-and-play action, so all of them work on one saved playlist.
        playlistManagerIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586832213_576ba14486_playlist.json");
        playlistManagerIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistManagerIntent);
    }

    /**
     * The manager saves its current playlist, so the activity's list is set there first, then the
     * SAVE request is sent.
     */
    private void savePlaylist() {
        // Create the service intent for the save action
        Intent filterIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586832213_576ba14486.PlaylistManager.action.SAVE", null, this, Audioplayer_1586832213_576ba14486_PlaylistManager.class);
        filterIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586832213_576ba14486_playlist.json");
        Audioplayer_1586832213_576ba14486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(filterIntent);

    }

    /*
     * Refresh the current playlist view and play the pending autoplay track, if any.
     */
    private void refreshPlaylistView() {
        // If the playlist view is null, there's nothing to refresh
        if (recyclerView == null) return;

        // The adapter is created once, with this activity as track-click listener and context-menu
        // provider, and later only given the new playlist, so the view keeps one adapter across
        // reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1586832213_576ba14486));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // The saved row is restored after every refresh, so a reload or expansion returns the list
        // to where onPause or the refresh item left it.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when it does not interrupt this playlist: a stopped service, or
            // one paused on another playlist. Example: with the service paused on this same
            // playlist and autoPlayTrack 3, nothing starts, yet autoPlayTrack is still reset to
            // -1.
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Play the first track if the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses the first fully visible row, or 0 when none is fully visible, and stores the playlist's
     * playback state name and current index next to it in the activity's own preferences.
     */
    private void saveScrollPosition() {
        // Save the first visible item's index in the playlist
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save the view position. We'll restore this on the next run.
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

    /*
     * Restore the scroll position saved in onPause()
     */
    private void restoreScrollPosition() {
        // Scrolls to the saved row, defaulting to 0; the playback state and current track saved
        // with it are not read here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            // Restore the view position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service plays this playlist. Example: while the service plays another playlist, play stays
     * visible even though audio is running.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String displayValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(displayValue);
        }
    }

    private void setTotalTimeText(String displayValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(displayValue);
        }
    }

    /**
     * Selects the row in the activity playlist, then starts the service on it only if the adapter
     * has an item at that position and the service reference exists; without a service the
     * selection still moves but nothing plays.
     */
    private void playTrack(int position) {
        AudioItem audioItem;
        if (playlist != null) {
            // Set the position to the newly-selected item.
            playlist.setCurrentIndex(position);
        }

        // Start the audio service on the selected item
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets the activity's playlist before the play intent, so tapping a
                // row on this screen takes over playback from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1586832213_576ba14486.this, audioService.getClass());
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing trackTitleView makes the next refreshPlaybackUi look the view up again
                // and take the title from the service, since that update runs whenever
                // trackTitleView is null.
                trackTitleView = null;

                // Bind the audio service if not bound yet; otherwise refresh the UI
                if (!serviceBound) {
                    // If not bound yet, the same play intent is used for binding, and
                    // onServiceConnected refreshes the UI when the connection arrives.
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * Needs the time view to exist; the view is made visible after stopping so a blink that ended
     * on its hidden phase does not leave the time hidden.
     */
    private void stopTitleBlink() {
        // Stop blinking and show the current time
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so it keeps the last message for
     * onSaveInstanceState and for the checks in refreshPlaybackUi and the receivers.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /*
     * Task which brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads the playlist, the audio service
         * and the cache service through it from a background thread.
         */
        Audioplayer_1586832213_576ba14486 player;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // result turns true whenever a cache state or downloaded flag is changed, so
            // onPostExecute redraws the list only when something moved. Each loop checks
            // isCancelled before every item and stops at the first cancel.
            boolean result = false;
            Playlist playlist = player.playlist;
            if (playlist != null && player.cacheService != null) {
                // Network availability and download permission are read once per run, not per
                // item.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (player.audioService != null) {
                    // Find the item the audio service is playing from this playlist, if any
                    boolean playingThisPlaylist = (player.playlist.isSamePlaylist(player.audioService.getPlaylist()));
                    // nowPlayingItem is AudioItem.empty() when the service plays another playlist;
                    // matchesPlayingItem is only used together with playingThisPlaylist below.
                    AudioItem nowPlayingItem = (playingThisPlaylist ? player.audioService.getCurrentItem() :
                            AudioItem.empty());
                    AudioItem playlistItem;
                    String filename;
                    boolean matchesPlayingItem;
                    int playlistItemCount = player.playlist.size();
                    for (int i = 0; i < playlistItemCount; i++) {
                        if (!isCancelled()) {
                            playlistItem = player.playlist.getItem(i);
                            if (playlistItem != null) {
                                filename = playlistItem.uri;
                                CacheItem cacheItem;
                                matchesPlayingItem = (playlistItem.matches(nowPlayingItem));
                                if (player.cacheService.contains(filename)) {
                                    cacheItem = player.cacheService.getItem(filename);
                                    // A downloaded item keeps its flag only if the network is
                                    // available and its file is in the cache folder; an item in
                                    // the DOWNLOADED state without the flag either gets the flag
                                    // under the same test or drops back to NONE.
                                    if (cacheItem.downloaded) {
                                        // Clear the downloaded flag if the cached file is gone
                                        if (!(networkAvailable && player.isCachedFilePresent(cacheItem.fileName))) {
                                            player.cacheService.setDownloaded(filename, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Mark the item downloaded if the cached file is present
                                        if (networkAvailable && player.isCachedFilePresent(cacheItem.fileName)) {
                                            player.cacheService.setDownloaded(filename, true);
                                        } else {
                                            player.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState status = cacheItem.state;
                                    // Queued items are enqueued again when downloads are allowed,
                                    // unless they are not downloadable or are live streams; an
                                    // item marked PLAYING or STREAMING that the service is not
                                    // playing is set to STOPPED.
                                    if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                        // On wifi, download queued items.
                                        if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                            player.cacheService.enqueueDownload(playlistItem.uri);
                                        }
                                    } else if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        // The item is marked as playing but the service isn't playing it
                                        if (!playingThisPlaylist || !matchesPlayingItem) {
                                            player.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The playing row gets STREAMING or PLAYING from the service, or
                                // PAUSED; a stopped service leaves its state as is. This runs
                                // whether or not the cache already held the item.
                                if (playingThisPlaylist && matchesPlayingItem) {
                                    if (player.audioService.isPlaying()) {
                                        if (player.audioService.isStreaming()) {
                                            player.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                        } else {
                                            player.cacheService.setState(filename, CacheItem.CacheState.PLAYING);

                                        }
                                        result = true;
                                    } else if (player.audioService.isPaused()) {
                                        player.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // No audio service. Only check the downloaded files.
                    int playlistItemCount = player.playlist.size();
                    String filename;
                    for (int i = 0; i < playlistItemCount; i++) {
                        if (!isCancelled()) {
                            AudioItem playlistItem = player.playlist.getItem(i);
                            if (playlistItem != null) {
                                filename = playlistItem.uri;
                                CacheItem cacheItem;
                                if (player.cacheService.contains(filename)) {
                                    // Same downloaded-flag checks as in the branch above, without
                                    // the play-state updates.
                                    cacheItem = player.cacheService.getItem(filename);
                                    if (cacheItem.downloaded) {
                                        if (!(networkAvailable && player.isCachedFilePresent(cacheItem.fileName))) {
                                            player.cacheService.setDownloaded(filename, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (networkAvailable && player.isCachedFilePresent(cacheItem.fileName)) {
                                            player.cacheService.setDownloaded(filename, true);
                                        } else {
                                            player.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; it redraws the list only when the task was not cancelled, changed
         * something, and the recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && player.recyclerView != null) {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
