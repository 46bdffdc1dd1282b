/*
 * Shows an audio playlist in a scrolling list with pinned playback controls, and drives a
 * separately running AudioService by binding to it and sending it action intents for play, pause,
 * stop, next and previous. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by the playlist manager service; those results come back
 * as local broadcasts to an inner receiver. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both the activity's and the service's playlist. A track's
 * context menu offers track info fetched by background tasks, sharing, downloads, and setting the
 * track as a ringtone after a settings-then-storage permission chain.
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

public class Audioplayer_1586826356_080bf24b5c extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {
    private static boolean autoPlayEnabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) shows. It is saved
     * under "GettingTrackInfo", and a non-null value after restore makes onCreate treat the info
     * dialog as still open. It is cleared when the fetch finishes, fails or is cancelled, and in
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll offset of the track info description. It is saved only while the info dialog
     * shows, reapplied by onPrepareDialog after layout, and reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are filled by fillTrackInfo and read by onPrepareDialog for dialog 2. A
     * null or empty value hides that section's heading, divider line and text. All six are saved
     * and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before a metadata task starts, and cleared by showTrackInfo, the progress dialog's
     * cancel listener and onDestroy; a non-null value is what lets a cancel stop the running
     * fetch.
     */
    TrackInfoTask trackInfoTask; // The background task that gets track info
    /**
     * Uri of the last live stream whose HTML metadata fetch returned null. onPrepareDialog skips a
     * new fetch for that same uri and shows the item's own info at once. It is volatile because
     * the task callback writes it and later dialog preparation reads it.
     */
    volatile String lastBadHtml;
    /**
     * Cleared by both the OK and cancel listeners of the info dialog; after recreation it decides,
     * with pendingTrackItem, which max age onCreate passes to loadPlaylist.
     */
    boolean showingTrackInfo; // The track info dialog is showing
    /**
     * Resource id of the default title, looked up once in onCreate, where -1 means not yet
     * resolved. Share actions fall back to this title when an item yields no text.
     */
    int defaultTitleId = -1;
    /**
     * True when the track arrays describe a playlist that goes through the playlist manager
     * service (load, expand, save) instead of being built in onCreate. It decides whether
     * onRestart reloads and onStop saves, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Read in onServiceConnected and refreshPlaylistAdapter, where it can play track 0 once; both
     * paths clear it after acting.
     */
    private boolean autoPlayPending; // Start playing the first track once the service connects
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Local broadcast manager taken in onCreate; all three receivers are registered with it in
     * onStart and removed from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A ringtone request waiting for permission: code 1, 2 or 3 for ringtone, notification or
     * alarm sound, with pendingTrackIndex holding the track index. Both are -1 when nothing waits,
     * and each path that ends the request, granted or refused, resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null when the menu has no refresh item; spinner requests made then are recorded in
     * startProgressWhenReady instead of applied.
     */
    private MenuItem refreshMenuItem; // The activity's Refresh menu item
    private boolean startProgressWhenReady; // Start the refresh spinner once the menu item exists
    private boolean refreshPending; // We need to show the refresh menu item
    /**
     * The activity's playlist. After the service connects, it may be replaced by the service's own
     * instance of the same playlist, so index and mode changes made on it are then seen by the
     * service directly.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef, so it can be null even while bound, and each use checks
     * it. It is not cleared on disconnect or in onStop, only in onDestroy.
     */
    private AudioService audioService;
    private CacheLoader cacheLoader;
    /**
     * Bound cache service. When it is null, download and delete fall back to starting
     * AudioCacheService with an intent, while cancel, rewind-reset and cache sync do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared in onStop and found again by the next refreshPlaybackUi; resetProgressDisplay also
     * looks it up when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached track title view. Setting it to null makes the next setTrackTitle look it up again,
     * and also makes refreshPlaybackUi replace the title with the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Play and pause share one spot in the controls; updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, created on its first use.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and time texts, and for shuffle or repeat
     * indicators while they are active. applyThemeColors overwrites this initial value.
     */
    private int accentColor = -536870913;
    private int toolbarColor; // If the layout has Media Controls, they have the same color as the toolbar
    /**
     * Tint for the shuffle and repeat indicators while they are inactive; applyThemeColors derives
     * it from accentColor.
     */
    private int iconColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored, and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, so a second start before the
     * connection arrives does not bind twice, and onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound = false; // The audio service is bound
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags gate both the context menu entries and their handlers; the ringtone entry
     * additionally needs a phone on the device.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share item and pins it as an action; when false,
     * the item is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Toggled by each Blinker tick; it picks the visibility applied to the current time view on
     * that tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; dialog changes
     * that follow metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;  // intent extra... index of stream to start playing upon launch
    /**
     * Audio service connection. The connect callback takes the service, refreshes the controls,
     * reconciles the two playlists, runs any pending auto-play and updates the indicators; the
     * disconnect callback only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is expected to be a ServiceBinder, and its serviceRef may already be
            // cleared, so audioService can be null from here on.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service paused on this playlist is shown by blinking the time text, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();
            // When the service already holds a non-empty copy of this playlist, the activity
            // adopts the service's instance, so both sides share one current index and one set of
            // modes. When the service holds nothing, it is handed the activity's playlist instead.
            // Auto-resume is turned off in both cases, so binding alone never starts playback.
            if (playlist != null  && audioService != null) {
                // Sync it with the service
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds a different non-empty playlist, nothing is handed over:
                    // the activity keeps its own, and isPlayingCurrentPlaylist stays false, so the
                    // controls show no track.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance too, or the list would
                        // keep showing the old object's current index.
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A launch index from the intent takes precedence over autoPlayPending. Both
                // are cleared after one play, so a reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, so null checks on
            // it still pass.
            serviceBound = false;
        }
    };
    /**
     * Opening the index and setting the cache file name happen on every connect. A disconnect
     * drops cacheLoader along with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Audioplayer_1586826356_080bf24b5c_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Blinks the current time text, not the title: each tick flips its visibility. stopTitleBlink
     * makes it visible again, so a stop between ticks does not leave it hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. Each run reposts itself only if
     * isPlaying is still true, so pausing or stopping ends the loop; a position of -1 shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Adds entries only for a valid track index. Each entry's item id is the track index and its
     * group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Info is offered only when the playlist returns an item;
     * otherwise the header gets a generic title.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            final AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A device whose phone type is none gets no ringtone entry even when ringtones are
            // allowed.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586826356_080bf24b5c_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. If settings can now be written and a request waits, the
     * ringtone chain continues with the stored code and track; otherwise the waiting request is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    applyRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1; // Permission denied, clear the pending request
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
     * Handles the pinned control buttons by view id. Play, pause and stop need a service reference
     * and do nothing without one; previous and next fall back to moving the local playlist cursor
     * when the service is not on this playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given the whole playlist and started at its current index, or
                    // 0 without a playlist, so play starts from whichever track the list marks as
                    // current.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_080bf24b5c");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist it changes track itself; otherwise only the
                // local current index moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; the toast states the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
    }

    @Override
    public final void onTrackSelected(final int trackId) {
        // Negative ids are dropped before any playback or analytics event.
        if (trackId < 0) return;
        playTrackAt(trackId);
        Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_080bf24b5c");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index and the group id the action, as set in
        // onCreateTrackContextMenu; an id of -1 goes to the superclass untouched. Groups 11 to 19
        // are handled here too, for download, playback and cache actions.
        final int trackId = item.getItemId();
        if (trackId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound is a two-step chain: write-settings first, through a
                        // system screen when needed, then storage permission in
                        // applyRingtoneWithPermission. The code passed along (1, 2 or 3) later
                        // selects the ringtone type.
                        if (canWriteSettings())
                            applyRingtoneWithPermission(1, trackId);
                        else requestWriteSettingsPermission(1, trackId);
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(2, trackId);
                        else
                            requestWriteSettingsPermission(2, trackId);
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(3, trackId);
                        else
                            requestWriteSettingsPermission(3, trackId);
                    }
                    break;
                case 4: {
                    // Share
                    Intent intent = null;
                    // Share uses the chosen item's text; when that is empty, the default title
                    // text is used. No share intent is started when the playlist or the item is
                    // null.
                    if (shareAllowed) {
                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(trackId);
                            if (item1 != null) {
                                String sharedText = buildListeningText(item1);
                                if (sharedText.length() == 0)
                                    sharedText = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null) {
                            // The item is stored before the progress dialog shows, because
                            // onPrepareDialog for id 3 reads it to start the metadata fetch.
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: only downloadable, non-live items qualify. A PLAY intent for
                // this track, carrying the playlist id, manager prefix and title, is wrapped in a
                // PendingIntent and passed with the download request. A second PendingIntent,
                // built from the manager's load intent for this playlist's file, rides inside the
                // PLAY intent as an extra.
                case 11:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps one from an earlier
                            // tap, whose intent differs only in extras, from being reused with its
                            // old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item1.title;
                            final Intent playIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", trackId);
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1586826356_080bf24b5c_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", title);
                            final Intent loadIntent = Audioplayer_1586826356_080bf24b5c_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1586826356_080bf24b5c_playlist.json");
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the same autoplay PendingIntent.
                                if (cacheService != null)
                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                else {
                                    final Intent serviceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_080bf24b5c");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(trackId);
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_080bf24b5c");
                    break;
                // Download only: the same request as group 11, but with autoplay off and no play
                // intent.
                case 12:
                    // Download
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                final Intent serviceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else cacheService.enqueueDownload(item1.uri);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        final AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null)
                            cacheService.cancelDownload(item1.uri);
                    }
                    break;
                // Pause (16) and stop (17) act only when the service is playing this playlist and
                // the chosen track is its current one.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds when the service is on this playlist, and in all cases resets
                // the track's stored position to 0 when a cache service is bound. The list is
                // redrawn only if something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateIcons = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackId), 0);
                            updateIcons = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackId), 0);
                            updateIcons = true;
                        }
                        if (updateIcons) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deleting the cached copy goes through the bound cache service when present,
                // otherwise through a DELETE intent to AudioCacheService.
                case 19:
                    // Delete
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null) {
                            if (cacheService == null) {
                                final Intent serviceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                            } else cacheService.deleteCachedFile(item1.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group consumes the event, even when its checks let nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and controls, restores the saved dialog and title state, reads the launch
     * index, then picks how the playlist is obtained. The service is not bound yet on a new
     * instance, so any auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // True when the track info dialog or its fetch must come back after recreation; it makes
        // the playlist load with a max age of 0 instead of 86400000.
        boolean showingTrackInfoOnCreate = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1586826356_080bf24b5c_activity_title);
        // Passing View.NO_ID as the inflated id keeps whatever id the control layout's root
        // view already has. If inflation yields nothing, the stub is hidden.
        final ViewStub pinnedControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (pinnedControlsStub != null) {
            pinnedControlsStub.setLayoutResource(R.layout.music_controls);
            pinnedControlsStub.setInflatedId(View.NO_ID);
            final View inflatedControls = pinnedControlsStub.inflate();
            if (inflatedControls == null) pinnedControlsStub.setVisibility(View.GONE);
        }

        // The buttons are looked up once and cached in fields, which updatePlayPauseButtons also
        // uses.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default title id is resolved once. It is used for the default share title.
        if (defaultTitleId == -1) defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);

        if (savedInstanceState != null) {
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoOnCreate = showingTrackInfo;
            // The key read here must stay identical to the one written in onSaveInstanceState,
            // spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as a showing dialog, so the load below uses the
            // zero max age.
            if (pendingTrackItem != null) showingTrackInfoOnCreate = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle updates statusText and the title view
            // together.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start on launch, or -1. It is consumed by onServiceConnected or
            // refreshPlaylistAdapter, whichever first has both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the playlist manager is already loading or expanding, no new request starts; its
        // result is picked up by the receiver registered in onStart. Otherwise the source is
        // chosen from the track arrays.
        if (!Audioplayer_1586826356_080bf24b5c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1586826356_080bf24b5c_track_types,
                    R.array.Audioplayer_1586826356_080bf24b5c_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the refresh menu item and is read from its saved
                // file through the manager service.
                refreshPending = true;
                loadPlaylist(!showingTrackInfo && !showingTrackInfoOnCreate ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays. The saved
                // shuffle and repeat modes are applied, and the class name is kept as its activity.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must stay equal to the one expandPlaylist uses, so built, loaded and
                // expanded playlists carry the same id.
                builder.id = "Audioplayer_1586826356_080bf24b5c/playlist_5";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1586826356_080bf24b5c_track_files,
                        R.array.Audioplayer_1586826356_080bf24b5c_track_titles,
                        R.array.Audioplayer_1586826356_080bf24b5c_track_descriptions,
                        R.array.Audioplayer_1586826356_080bf24b5c_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the saved preferences first, so a rebuilt playlist keeps the
                // user's shuffle and repeat choice.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // The adapter is created here; with no service reference yet, its auto-play part
                // is skipped.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed, while after recreation the
            // restored value is kept. The spinner restarts only for an expansion, not for a plain
            // load.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1586826356_080bf24b5c_track_types,
                        R.array.Audioplayer_1586826356_080bf24b5c_track_files);
            }
            if (Audioplayer_1586826356_080bf24b5c_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 means no toolbar swatch color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. Each is created once and reused; onPrepareDialog fills it on every show, and
     * removeDialog discards it so the next show builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialogFrame;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its texts and scroll view.
                trackInfoView = LayoutInflater.from(Audioplayer_1586826356_080bf24b5c.this
                ).inflate(R.layout.audio_track_info, null);
                dialogFrame = (new AlertDialog.Builder(this)
                ).setTitle(R.string.track_info_dialog_title
                ).setView(trackInfoView
                ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so saved state no longer
                        // reports the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                ).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(Audioplayer_1586826356_080bf24b5c.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the item and removes the dialog so the
                        // next request gets a fresh one. Once the task has finished, trackInfoTask
                        // is already null and nothing runs here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialogFrame = progressDialog;
                break;
            default:
                dialogFrame = super.onCreateDialog(id);
        }
        return dialogFrame;
    }

    /**
     * The share item is pinned as an action only while sharing is enabled. The refresh item is
     * kept only while refreshPending; now that it exists, a spinner requested earlier is started
     * on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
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
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For the shuffle items handledHere stays false, so after the mode is set the superclass also
     * receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handledHere;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledHere = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistAdapter can return to it
                // once the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586826356_080bf24b5c");
                handledHere = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item is passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledHere = true;
                } else handledHere = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledHere = true;
                } else handledHere = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledHere = true;
                } else handledHere = false;
                break;
            case R.id.share: {
                // The share text comes from the service's current track when there is one, with
                // its uri appended only if remote. If not, it comes from the playlist's current
                // item.
                String sharedText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string is skipped, so that placeholder is
                    // never shared as a track.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        sharedText = getString(R.string.listening_to, title);
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (sharedText.length() > 0) sharedText += " ";
                        sharedText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildListeningText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, DefaultTitleHelper.getTitle(this, defaultTitleId));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handledHere = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledHere = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledHere = false;
                break;
            // Stop is sent only with a service reference, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handledHere = true;
                break;
            default:
                handledHere = false;
        }
        return handledHere || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list scroll and current track on each pause lets the next adapter setup scroll
     * back to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs on each show. For id 2 each section shows its heading, divider and
     * text only when its value is non-empty. For id 3 it starts the metadata fetch that suits
     * pendingTrackItem, or, when there is no item, posts removal of the progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows, with a placeholder string when it is empty.
                TextView textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (textView != null)
                    textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item1 = pendingTrackItem;
            if (item1 != null) {
                // Live streams use the HTML metadata task unless their uri is the last one that
                // failed, in which case the dialog shows the item's own info with empty metadata
                // at once.
                if (item1.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item1.uri)) {
                        pendingTrackItem = item1;
                        final HtmlMetadataTask htmlMetadataTask = new HtmlMetadataTask(new TrackInfoCallback() {
                            @Override
                            public void onMetadataTaskComplete(final StreamMetadata metadata) {
                                // A null result records this uri as failed, so the next request
                                // for it skips the fetch.
                                if (metadata == null) lastBadHtml = item1.uri;
                                showTrackInfo(item1, metadata);
                            }
                        });
                        trackInfoTask = htmlMetadataTask;
                        htmlMetadataTask.execute(new String[]{item1.uri});
                    } else showTrackInfo(item1, StreamMetadata.empty());
                } else {
                    pendingTrackItem = item1;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onMetadataTaskComplete(final StreamMetadata metadata) {
                            showTrackInfo(item1, metadata);
                        }
                    };
                    // Asset tracks are opened through the asset manager with the playlist folder
                    // prefixed: folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                    // empty folder leaves the bare uri.
                    if (item1.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            final String uri = item1.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (final IOException e) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // the item's own title and description; the dialog switch is posted so
                            // it runs after this preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item1, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is passed to the file metadata task by its uri.
                        final FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item1.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int subItemIdToCheck = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:  subItemIdToCheck = R.id.repeat_mode_single;  break;
                    case ALL_TRACKS:  subItemIdToCheck = R.id.repeat_mode_all;  break;
                    default:  break;
                }
                menuItem = submenu.findItem(subItemIdToCheck);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        switch (requestCode) {
            // Codes 1 to 3 are the ones applyRingtoneWithPermission requests with, mapped to
            // ringtone, notification and alarm. pendingTrackIndex carries the track index here.
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        // The waiting request is cleared whatever the outcome and for any request code, so a later
        // grant cannot act on stale values.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads an expandable playlist on return: EXPANDED status starts a fresh expansion, SAVED
     * reloads the file with the 86400000 max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audioplayer_1586826356_080bf24b5c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // State is restored in onCreate()
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track info texts and flags are always saved, the in-flight item only when present, and the
     * scroll offset only while the info dialog and its view exist.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers if they are not registered
     * yet, and refreshes the controls; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with this START intent gives onServiceConnected its binder; PLAYER_TYPE 0 is
            // the same value the play button sends.
            final Intent intent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE); // This will create and start the service if it isn't running
        }

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * cache sync, unbinds, and unregisters the receivers. The title view and seek bar are dropped
     * so refreshPlaybackUi finds them again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1586826356_080bf24b5c_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindRequested) {
            // Unbinding resets both bind flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch color of -1 means none, so the controls keep their background and only the title
     * color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Example: title "T", artist "A", year "Y" gives "T (A, Y)", followed by " " and the uri when
     * the item is remote. Without a title, the uri alone is used. The result is always wrapped
     * in the listening_to string.
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, reached once write-settings is allowed: stores the
     * request, then checks storage permission. If it is not granted, a rationale dialog or a
     * direct request follows and onRequestPermissionsResult finishes with the same code; if it is
     * granted, the sound is set now. Codes outside 1 to 3 set nothing.
     */
    private void applyRingtoneWithPermission(final int requestCode, final int trackId) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads permissionRequestCode when clicked, so it
                                // uses whatever code is stored at that moment.
                                ActivityCompat.requestPermissions(Audioplayer_1586826356_080bf24b5c.this, (new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}), permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, (new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}), requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for a ringtone a phone on the device; each failure shows its own toast. The work itself
     * is done by SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int trackId, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Marks the track as current first, so the playlist given to the service starts at it.
     * Playback is requested only when the adapter yields an item and a service reference exists;
     * otherwise only the index changes.
     */
    private void playTrackAt(final int trackId) {
        if (playlist != null) playlist.setCurrentIndex(trackId);
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem currentItem = (adapter != null ? adapter.getItem(trackId) : null);
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", trackId);
            startService(intent);
            // Dropping the cached title view makes the refresh below replace the title with the
            // new now-playing text.
            titleView = null;
            // Without a live connection, the play intent doubles as the bind intent; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else refreshPlaybackUi();
        }
    }

    /**
     * Returns false for a null uri, so such a live item also gets empty metadata without a fetch.
     */
    private boolean isDifferentFromLastHtml(final String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * True only when a cache service is bound and the named file exists in its cache folder; null
     * or empty names give false.
     */
    private boolean isCacheFileReady(final String s) {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCacheFolder(), s).exists();
    }

    /**
     * First step of the ringtone chain: asks the user, then opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up. Refusing or
     * cancelling clears the waiting request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackId) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brilaRia.aghani.hazina.music"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling has
     * its own listener.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)
        ).setMessage(s
        ).setPositiveButton(android.R.string.ok, onClickListener
        ).setNegativeButton(android.R.string.cancel, onClickListener
        ).setOnCancelListener(onCancelListener
        ).create(
        ).show();
    }

    /**
     * True only while the service holds a playlist that this activity's playlist reports as the
     * same; most playback display is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh item's action view shows that a refresh is running.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // When the menu item doesn't exist yet, startProgressWhenReady remembers the request, and
        // onCreateOptionsMenu starts the spinner later.
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:  resId = R.string.alarm_sound;  break;
            case RingtoneManager.TYPE_NOTIFICATION:  resId = R.string.notification_sound;  break;
            case RingtoneManager.TYPE_RINGTONE:  resId = R.string.ringtone;  break;
            default:throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before Android M no special permission is needed, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The mode preferences live in their own named file, separate from the per-activity
     * preferences that hold list scroll and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brilaRia.aghani.hazina.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit unchanged.
     * PlaylistManagerReceiver adopts the playlist on LOADED and starts an expansion on NOT_LOADED.
     */
    private void loadPlaylist(final long maxFileAgeMillis) {
        final Intent getIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.LOAD", null, this, Audioplayer_1586826356_080bf24b5c_PlaylistManager.class);
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586826356_080bf24b5c_playlist.json");
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(getIntent);
    }

    /**
     * Given -1, the accent becomes the contrast color of the toolbar theme when that theme
     * attribute resolves; otherwise the given title color is used. The icon color starts as the
     * accent and becomes the theme's secondary color for it when a toolbar theme exists.
     */
    private void applyThemeColors(final int titleColor) {
        if (titleColor == -1) {
            // Without a given color, use the contrasting color of the toolbar theme, if one is set
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, toolbarThemeId));
        } else accentColor = titleColor;
        iconColor = accentColor;

        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarThemeId), accentColor);
        }

        // Now change the colors of the buttons and indicators
        ImageView imageView = ((ImageView) findViewById(R.id.play));
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = ((ImageView) findViewById(R.id.pause));
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = ((TextView) findViewById(R.id.track_title));
        if (textView != null) textView.setTextColor(accentColor);
        textView = ((TextView) findViewById(R.id.time_current));
        if (textView != null) textView.setTextColor(accentColor);

        imageView = ((ImageView) findViewById(R.id.prev));
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = ((ImageView) findViewById(R.id.next));
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        textView = ((TextView) findViewById(R.id.time_total));
        if (textView != null) textView.setTextColor(accentColor);
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is sent, so it must be set first.
     */
    private void savePlaylist() {
        final Intent getIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.SAVE", null, this, Audioplayer_1586826356_080bf24b5c_PlaylistManager.class);
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586826356_080bf24b5c_playlist.json");
        Audioplayer_1586826356_080bf24b5c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(getIntent);
    }

    /**
     * Reusing one Toast lets quick successive mode changes update a single message instead of
     * queueing several; empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. commit writes synchronously, so the values are stored
     * before this returns.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to the top when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int scrollPos = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPos);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Re-reads the seek bar and brings every control in line with the service. With no service, or
     * a service on another playlist, everything resets to 0:00 and no_track. Otherwise the bar
     * range is the track duration, the title is replaced only when its view was dropped or it
     * shows nothing or no_track, and the progress poller starts if playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // For example, an error message from the ERROR broadcast stays shown on
                    // refresh while the title view remains cached.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. A user drag seeks the service only while
                // it plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {   }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {   }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Clears the fetch state, then posts the dialog switch to the handler, so it runs on the
     * handler's thread whichever thread calls back: the progress dialog is removed, the texts
     * filled, the scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * With metadata, the title is the item title, two line separators and the stream's song title
     * when it has one, and the shoutcast section lists status, listeners, peak, maximum and
     * bitrate, one per line. Null, or the object returned by StreamMetadata.empty(), yields only
     * title and description. Artist, album and year are always blank here, so those sections stay
     * hidden.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) trackInfoTitle = (item.title + separator + separator + metadata.getSongTitle());
            else trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            // A non-zero status reads as online, zero as offline.
            trackInfoShoutcast = (getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. When
     * the service's playlist is not identical to this one but is the same playlist as the new one,
     * the new one takes the service's current track: its current index while that still names the
     * service's current item, else a search by item and then by uri. A service on an unrelated
     * playlist keeps it.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // The uri match finds an item that indexOf does not; when neither
                            // finds it, index stays -1 and the new playlist keeps its own current
                            // index.
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new playlist records the service's playback state, and the service then gets
                // it with start position 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved row. With both a playlist and a service, a launch index or autoPlayPending may start a
     * track, but only if the service is stopped or paused on a different playlist; a playing
     * service, or one paused on this playlist, is left alone.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1586826356_080bf24b5c));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). The launch index is cleared even when nothing played, so it is
                // honoured at most once.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a launch index, track 0 plays only when autoPlayPending asks
                // for it.
                if (!autoPlayPending) return;
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private void updateIndicators() {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent; the other modes reset
     * the drawable and use the inactive icon color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The saved preference wins, and since it defaults to SEQUENTIAL it is null only when getPrefs
     * returns null; only then do the playlist's mode, the service's mode, or SEQUENTIAL apply.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) playlistMode = playlist.shuffleMode;
            else if (audioService != null) playlistMode = audioService.getShuffleMode();
            else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, reshuffling on
     * SHUFFLE, then updates the indicator, stores the mode name for getShuffleMode, and shows the
     * optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when it does not share the order of the
            // activity's playlist shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The stored name is read back with ShuffleMode.valueOf, so it must be an enum
                // constant name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = loadSavedRepeatMode();
        if (playlistMode == null) {
            if (playlist != null) playlistMode = playlist.repeatMode;
            else if (audioService != null) playlistMode = audioService.getRepeatMode();
            else playlistMode = Playlist.RepeatMode.OFF;
        }
        return playlistMode;
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode rather
     * than its playlist field, and nothing is reordered.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * Reads the stored mode name with SEQUENTIAL as default; valueOf throws
     * IllegalArgumentException for a name that is not a constant, so this key holds only names
     * written by setShuffleMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences settings = getPrefs();
        return (settings != null ? Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Same as loadSavedShuffleMode for the repeat key, with OFF as default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences settings = getPrefs();
        return (settings != null ? Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * A null TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTitleBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Stopping needs the time view; making it visible again keeps a blink stopped on an off tick
     * from leaving it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the refresh action view and cancels any deferred spinner start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and the saved
     * state see the latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) titleView = ((TextView) findViewById(R.id.track_title));
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Used on Stopped: zeroes the bar, looking it up when needed, and resets the time text.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Pause shows only when the service is playing and on this playlist; in every other case play
     * shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showingPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (showingPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (showingPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a full expansion by the playlist manager. A playlist built from just the id, expand
     * mode, modes and activity class is set as the manager's current playlist; the track resource
     * ids and file name travel as extras, and SAVE_AFTER_EXPANDING asks for the result to be
     * written. The spinner runs until EXPANDED or an expansion error is received.
     */
    private void expandPlaylist() {
        final Intent getIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1586826356_080bf24b5c_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1586826356_080bf24b5c/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audioplayer_1586826356_080bf24b5c_PlaylistManager.setCurrentPlaylist(builder.build());
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586826356_080bf24b5c_track_files);
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586826356_080bf24b5c_track_titles);
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586826356_080bf24b5c_track_descriptions);
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586826356_080bf24b5c_track_types);
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME", "Audioplayer_1586826356_080bf24b5c_playlist.json");
        getIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(getIntent);

        startRefreshSpinner();
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, keep the user's
     * modes, sync the service and redraw; NOT_LOADED falls back to expanding; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is pointed at the new one
                // only if it holds nothing or the old playlist.
                final boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audioplayer_1586826356_080bf24b5c_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    // A loaded playlist is saved again right after being applied; EXPANDED skips
                    // this because the expand request already asked for saving.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Unlike EXPANDED, LOADED also refreshes the controls and restarts the pause
                    // blink.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audioplayer_1586826356_080bf24b5c_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for us to do here
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_080bf24b5c.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:  stopRefreshSpinner();  break;
                        default:  break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls. Each broadcast is ignored while the service is
     * not on this playlist, so another playlist's playback leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
                // The STATE extra must hold a PlaybackState constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing does a full refresh, which also sets the bar range and restarts
                        // the progress poller.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Preparing shows the pause button and resets the bar and time before the
                    // track starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Stopped blanks the title unless it already shows no_track, which then stays.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so its rows reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    final int seekPosition = intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A non-empty text is still blanked while the service is stopped and a real title
                // shows, matching the Stopped handling.
                String text = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");
                // Handle blank intents or intents with an empty title string
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set
            } else if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with what the service is playing, off
     * the main thread, and returns whether anything changed. The activity field must be set before
     * execute. With a service reference, playing or streaming marks stay only on the service's
     * current track, and queued items are enqueued again when downloads are allowed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1586826356_080bf24b5c activity;

        @Override
        protected final Boolean doInBackground(final Void... voids) {
            // Bring the cache state of each playlist item up to date
            final Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean networkAvailable = NetworkState.isAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the item from AudioItem.empty() is
                    // matched against instead of the service's current item.
                    final AudioItem currentTrackFromService = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int trackId = 0; trackId < count && !isCancelled(); ++trackId) {
                        final AudioItem item = activity.playlist.getItem(trackId);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean trackIsCurrent = item.matches(currentTrackFromService);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // A downloaded mark stays only while the cache is usable and its
                                // cached file exists on disk. Otherwise the mark is cleared.
                                if (cachedItem.downloaded) {
                                    // An item marked downloaded whose file is gone, or checked
                                    // while no network is available, loses the mark and counts as
                                    // a change.
                                    if (!(networkAvailable && activity.isCacheFileReady(cachedItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCacheFileReady(cachedItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cachedItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !trackIsCurrent)) {
                                    // Only the current track of the playing playlist can be playing
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry as is without counting a change.
                            if (playingThisPlaylist && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the downloaded and DOWNLOADED rules apply.
                    // Entries in any other state are skipped.
                    final int count = activity.playlist.size();
                    for (int trackId = 0; trackId < count && !isCancelled(); ++trackId) {
                        final AudioItem item = activity.playlist.getItem(trackId);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cachedItem = activity.cacheService.getItem(uri);
                                if (cachedItem.downloaded) {
                                    if (networkAvailable && activity.isCacheFileReady(cachedItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(uri, false);
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCacheFileReady(cachedItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Refresh the list if the state of any cache item changed
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
