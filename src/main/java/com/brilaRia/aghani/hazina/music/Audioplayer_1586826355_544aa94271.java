/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads. The playlist comes from a saved JSON file,
 * from an expansion run by the playlist manager service, or is built directly from resource
 * arrays. Manager results arrive as local broadcasts that replace the playlist field, push it to
 * the audio service and refresh the adapter. Playback state flows back through
 * AudioServiceReceiver broadcasts and a once-a-second progress poll into the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are persisted in shared
 * preferences and mirrored into both the local and the service playlists.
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
 * Activity that plays the audio playlist.
 */
public class Audioplayer_1586826355_544aa94271 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found.
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether
     * the title may be overwritten or blanked. It is saved as StatusText and put back on screen in
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Replaced in onStart by the value read from PodcastPreferences each time the screen becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These three flags decide which sound-setting entries onCreateTrackContextMenu adds and
     * whether onContextItemSelected acts on groups 1 to 3. The ringtone entry also needs
     * hasTelephony to return true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the track context menu and the share action in
     * onContextItemSelected group 4.
     */
    private boolean shareAllowed = true;
    /**
     * -1 means not yet looked up; onCreate fills it from DefaultTitleHelper. Both share paths use
     * it for the fallback text when no track text can be built.
     */
    int defaultTitleId = -1;
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next, the title and time labels, and for a shuffle or repeat
     * indicator whose mode is on. applyToolbarColors recomputes it from the theme or from a
     * toolbar swatch colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for an indicator whose mode is off. applyToolbarColors starts it equal to activeColor
     * and replaces it with a secondary shade when the toolbar theme attribute resolves.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Set when the playlist turns out
     * to be expandable, and saved as NeedRefreshAction.
     */
    private boolean refreshAvailable;
    /**
     * Result of Playlist.isExpandable on the track resources. It selects between loading a saved
     * playlist and building one from resources in onCreate, and enables the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true the share item is pinned to the toolbar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;

    /**
     * Rotation of the default display captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Null until onCreateOptionsMenu runs with refreshAvailable set. The refresh spinner methods
     * touch it only when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * Used to save the first fully visible row in onPause and scroll back to it after the adapter
     * is set.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list shown in the adapter. It is replaced by a loaded or expanded list, and swapped for
     * the service's own object in onServiceConnected when both describe the same playlist, so the
     * two then share one current index.
     */
    private Playlist playlist;


    @Override
    protected String getActivityTypeForAnalytics() {
        // Category label for this screen in analytics events.
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586826355_544aa94271_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key "material"; the answer depends on this
     * activity and that key only.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Hold the ringtone request type (1 to 3) and the list position while a confirmation dialog,
     * the system write-settings screen or a runtime permission prompt is outstanding. -1 in both
     * means nothing is pending, and every path that ends the flow, whether granted, refused or
     * cancelled, resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the write-settings screen, matched in onActivityResult. It differs from 1
     * to 3, which serve both as ringtone types and as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM_SOUND = 3;


    /**
     * Second step of setting a track as ringtone, notification or alarm sound; it needs
     * WRITE_EXTERNAL_STORAGE. Type and position are stored first because the permission prompt
     * answers later in onRequestPermissionsResult. With the permission already held it maps the
     * type to the RingtoneManager constant, calls setRingtone at once and clears the pending
     * values; a type outside 1 to 3 then only clears them.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android asks for a rationale, the request goes out only after the user
                // confirms. The negative button or cancelling the dialog drops the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart by code alone.
                                        ActivityCompat.requestPermissions(Audioplayer_1586826355_544aa94271.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case REQUEST_WRITE_SETTINGS_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SETTINGS_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }

    }


    /**
     * Loads the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved playlist file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this action
        // prefix; on NOT_LOADED it falls back to startPlaylistExpand. The file name matches the
        // one used by savePlaylist and startPlaylistExpand, so a saved expansion is the file read
        // back here.
        Intent loadIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1586826355_544aa94271_PlaylistManager.class);

        loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586826355_544aa94271_playlist.json");
        // Passed through as a long; onCreate and onRestart use one day (86400000 ms) for a normal
        // start and onCreate uses 0 while a track info dialog is active.
        loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Extras for commands sent to the audio service
    private static final String KEY_PLAYER_TYPE = "com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE";
    /**
     * Carries the list position in play intents sent to the audio service and in the autoplay
     * intent built for downloads.
     */
    private static final String KEY_TRACK_INDEX = "com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX";

    /**
     * Set from the binder on connection and cleared only in onDestroy; unbinding in onStop and
     * onServiceDisconnected change serviceBound but leave this field as it is. Every use checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection callback arrives. bindRequested is set as
     * soon as bindService is called and cleared in onStop after unbindService, so onStart and
     * playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; both its OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved and restored so the dialog can be rebuilt after recreation. showTrackInfo
     * sets artist, album and year to empty, which hides those sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog runs and is saved
     * as GettingTrackInfo so the fetch restarts when the dialog is rebuilt after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; it is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose HTML metadata fetch returned null. A later info request
     * for the same uri skips the fetch and shows an empty result. Declared volatile so a write
     * from another thread is visible to readers.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs; onCreateDialog builds them and onPrepareDialog fills or starts
     * them on each showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_GETTER = 3;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the audio service connection comes up, whether bound from onStart or from
        // playTrack.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Both services hand back a ServiceBinder that holds the service. The stored reference
            // can be null, so every later use of audioService checks for it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI refresh happens before playlist reconciliation, so it reflects whatever list
            // the service already holds.
            refreshPlaybackUi();
            if(audioService != null) {
                // A service found paused on this playlist starts the time blinker, matching what
                // the Paused broadcast does.
                if(isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // Reconciliation: a service with no list or an empty one is given this list; a service
            // already holding the same playlist keeps its object and this activity adopts it,
            // including in the adapter. A service holding a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist previousPlaylist = audioService.getPlaylist();
                if (previousPlaylist == null || previousPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(previousPlaylist)) {
                        // Keep the service's playlist when it is compatible with this one.
                        playlist = previousPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(previousPlaylist);
                        }
                    }
                }
                // A track index from the launching intent wins over the generic pending flag. Both
                // are cleared once handled, so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed from the saved preference even when no playlist or service
            // is available yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the framework is retaining state for a configuration change; onPause resets it
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Returns false for a null uri, so a live item without a uri never starts an HTML fetch and
     * shows an empty result instead.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() >0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * When true and no autoPlayTrack is set, refreshAdapter or the service connection starts track
     * 0 and then clears it; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean titleBlinkOn = false;
    /**
     * Index from the launch intent's AutoPlayTrack extra, -1 when absent. Consumed by
     * refreshAdapter or onServiceConnected, whichever runs first with both a playlist and a
     * service, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;


    /**
     * Views looked up lazily on first use. onStop clears the title and seek bar references and
     * playTrack clears the title reference, so the next update finds them again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;

    /**
     * Dropped when the cache connection ends.
     */
    private CacheLoader cacheLoader;
    /**
     * Non-null once the cache connection is up. Context actions call it directly when present and
     * fall back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file, then passes this screen's own cache file name to
        // requestMerge, in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1586826355_544aa94271_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache loader is dropped with the connection, so nothing uses a service that
            // has gone away.
            cacheLoader = null;
        }
    };

    /**
     * The view is found on first use; the call does nothing when the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as the current time label, for the total duration label.
     */
    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the view is
     * absent and can be restored in onCreate.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }


    /**
     * Checks run in order: mounted external storage, a playlist, a valid index and item, not a
     * live stream, and for the ringtone type a device with telephony. Each failure shows a long
     * toast and stops. On success the item, the playlist folder and the type go to
     * SetRingtoneService, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setRingtone(int position, int ringtoneType) {
        // check for external storage
        if(!isExternalStorageMounted()) {
            // getTypeLabel throws for any type other than the three RingtoneManager constants;
            // callers here pass only those.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if(item != null) {
                // check for live stream
                if(item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // warn about ringtone on WiFi-only device
                if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent;
                ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a present TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a null
     * manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Marks the position current in the local list, then hands the whole list to the service and
     * sends a play intent with the index. Nothing is sent when the adapter has no item at that
     * position or no service reference exists yet, though the local current index has still moved.
     * The play intent doubles as the bind intent when the connection is not up; otherwise the UI
     * is refreshed directly.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(KEY_TRACK_INDEX, position);
                startService(intent);
                // Cleared so the next title update looks the view up again.
                trackTitleView = null;
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // A negative position means no row; nothing is played and no analytics event is logged.
        if(position < 0) {
            return;
        }
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_544aa94271");
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri for
     * remote items, and wraps the result in the listening_to format string. Example: title Song,
     * no artist, album Best, year 1999, local item gives "Song (Best, 1999)". With an empty title
     * only the uri is used; a null item gives an empty inner text, but the formatted string is
     * still returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // For remote items the uri follows the text after one space, so a shared message
                // carries a link to the stream.
                if(item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0){
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Gate used throughout before reflecting service state: true only when a service reference
     * exists, a playlist is loaded and isSamePlaylist matches the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks for the file in the cache service's folder; false without a bound cache service or for
     * a null or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFolder(), fileName).exists();
    }


    /**
     * Clears the fetch state at once, then on the UI handler closes the progress dialog and opens
     * the info dialog. A null or empty result shows only the item title. Otherwise the song title
     * follows a blank line and the stream lines are built; for example status 0 gives the offline
     * label, then current and unique listeners, peak, maximum and bitrate, each on its own line.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata result) {
        infoTask = null;
        pendingInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA_GETTER);
                    // The comparison with StreamMetadata.empty() is by reference, not equals.
                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + result.getSongTitle();
                        }
                        trackInfoShoutcast = getString(result.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast += newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata,
                    // so it shows in both branches.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the inactive colour. SHUFFLE keeps the current
     * drawable and uses the active colour. Any other mode gets the icon and inactive tint and
     * returns early, skipping the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int color = activeColor;
            switch(mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to this list and to the service's list. The service list is shuffled
     * only when its order differs from this list's, so it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The local list is reshuffled each time SHUFFLE is chosen, even when it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is persisted so getShuffleMode restores it on the next start; commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor writePrefs = prefs.edit();
            if (writePrefs != null) {
                writePrefs.putString(PLAYLIST_MODE_KEY, mode.name());
                writePrefs.commit();
            }
        }
        // The menu path passes null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Keys inside the getPrefs file; their values are enum constant names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * The saved preference wins. A missing key yields SEQUENTIAL, so the playlist, service and
     * default fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * One named file holds the shuffle and repeat modes. The scroll row, play state and current
     * track go to getPreferences, a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brilaRia.aghani.hazina.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same precedence as getShuffleMode: a missing key yields OFF, so the fallbacks run only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * ONE_TRACK and ALL_TRACKS show their icons with the active tint; OFF shows the plain repeat
     * icon with the inactive tint. Any other value takes the inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color = activeColor;
            switch(mode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its own setRepeatMode, while the local list's field is set
     * directly; both happen before the indicator and preference update.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor writePrefs = prefs.edit();
            if (writePrefs != null) {
                writePrefs.putString(REPEAT_MODE_KEY, mode.name());
                writePrefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * First step where WRITE_SETTINGS must be granted in system settings. After the user confirms
     * it opens this app's write-settings page with request code 50, and onActivityResult continues
     * the flow. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the system settings page at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.brilaRia.aghani.hazina.music"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back presses
     * and outside touches go to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Walks the playlist in the background and reconciles each cache record with the files on disk
     * and with the service's playback state, returning whether anything changed so onPostExecute
     * can redraw the list. Outer fields are read through the activity field, which must be set
     * before execute. isCancelled is checked before each item, so a cancel stops the scan at the
     * next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1586826355_544aa94271 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean readingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, the later checks test
                    // readingCurrentPlaylist first, so isCurrent plays no part.
                    AudioItem currentItem = readingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record whose file is gone is unmarked. When caching is
                                // not allowed, exists is false, so every downloaded record is
                                // unmarked.
                                if (cacheItem.downloaded) {
                                    // Check if still have file.
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if still have file.
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    // A record in DOWNLOADED state without the downloaded flag is
                                    // repaired either way: the flag is set when the file is found,
                                    // otherwise the state returns to NONE.
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here decides whether a queued download is started
                                // or a stale playing record is stopped.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when the network state allows
                                // downloading, and never for non-downloadable or live items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for an item that
                                    // is not the service's current track on this list is set to
                                    // STOPPED.
                                    if (!readingCurrentPlaylist ||
                                            !isCurrent) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the live
                            // service state even when it had no cache record yet; a stopped
                            // current item is left as it is.
                            if (readingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Audio service is not bound, so only the cached files are checked.
                    int count = activity.playlist.size();
                    // Same file checks as the branch above, without the playback-state updates,
                    // since there is no service to read.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Check if still have file.
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if still have file.
                                    boolean exists = networkAvailable && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object cacheResult) {
            // A cancelled task or a scan with no change skips the redraw.
            Boolean changed = (Boolean)cacheResult;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when the playlists are compatible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list yet, the new
        // list is handed over directly with its index unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service already holds this object, index recovery is skipped and only
                // the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different playlist ends the method without handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the item
                    // the service is playing; otherwise that item is searched in the new list,
                    // first as an item and then by uri. Example: service list at index 3 but
                    // playing the item found at index 5 of the new list gives 5.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.sameTrack(
                            servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current list with this screen's modes and sync it to the service and the adapter; LOADED
     * also saves it and refreshes the playback UI, while EXPANDED stops the refresh spinner.
     * NOT_LOADED falls back to expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced, so it compares the service
                // against the old list. Moving it below the assignment would compare the new list
                // with itself.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The new list takes the saved shuffle and repeat modes rather than the ones
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1586826355_544aa94271_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    // When set, the service gets the new list even if syncServicePlaylist returned
                    // early because the lists differed.
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a service paused on this list starts the time
                    // blinker.
                    if(audioService != null) {
                        if(isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed; expand the playlist instead.
                startPlaylistExpand();
            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the field is replaced, the same way as in the LOADED branch.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1586826355_544aa94271_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list was delivered.
                stopRefreshAnimation();

            } else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Done saving the playlist
            }
            else if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a builder-made list carrying this screen's id and
     * current modes, then asks the manager service to expand it from the four track resource
     * arrays and save the result to the same JSON file. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1586826355_544aa94271_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1586826355_544aa94271/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audioplayer_1586826355_544aa94271_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1586826355_544aa94271_track_files);
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1586826355_544aa94271_track_titles);
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1586826355_544aa94271_track_descriptions);
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1586826355_544aa94271_track_types);
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586826355_544aa94271_playlist.json");
        expandIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, passing this activity as click listener and context
     * menu provider, and afterwards only swaps its playlist. It then restores the saved row and,
     * with a service present, may start autoplay. Example: autoPlayTrack 2 with the service
     * stopped plays track 2; with the service paused on the same playlist nothing plays, yet
     * autoPlayTrack becomes -1 and autoPlayPending false.
     */
    private void refreshAdapter() {
        // Returns early when called before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1586826355_544aa94271));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. This plays when the service is stopped, or when it is
                // paused on a playlist not compatible with this one. A paused service on a
                // compatible playlist is left where it is.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay track, playback restarts from track 0 only when
                // autoPlayPending was set. Otherwise nothing starts and the flag stays as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved row defaults to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Got a list index, restore list position
            int savedListIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index. Called from onPause and before a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor writePrefs = prefs.edit();
                if (writePrefs != null) {
                    writePrefs.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        writePrefs.putString(PLAYSTATE_KEY, playlist.playbackState.name());
                        writePrefs.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    writePrefs.commit();
                }
            }
        }
    }

    private static final String PLAYSTATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Re-reads everything from the service. When the service plays this list, the seek bar is
     * enabled, scaled to the duration and set to the position, the title replaced only when it is
     * missing or reads no_track, the poll started while playing, and a seek listener installed.
     * Otherwise every control returns to its idle state, the blinker stops and the list is
     * redrawn. Example: a position of -1 shows 0 and 0:00.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, since onStop clears the cached reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if(progressBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if(audioService.isTrackLoaded()) {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalSeconds = audioService.getDuration();
                    setTotalTimeText(totalSeconds != -1 ? TimeFormatter.format(totalSeconds) : "0:00");
                    if(audioService.isPlaying()) {
                        // Each call while playing posts another poll one second out.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        // Only user drags seek, and only while the service still plays this list;
                        // programmatic setProgress calls arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Uses recyclerView directly, so this path needs onCreate to have run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time label's visibility; titleBlinkOn holds what the
                    // next tick will set. Nothing happens before the view has been found.
                    if(currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    private void stopTitleBlink() {
        // Leaves the time label visible after stopping; without a cached time view the blinker is
        // not stopped.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot before starting the save,
     * so the manager reads this list. PLAYLIST_SAVED is received but not acted on.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1586826355_544aa94271_PlaylistManager.class);
        saveIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586826355_544aa94271_playlist.json");
        Audioplayer_1586826355_544aa94271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Polls the service position once per second and reposts itself only while the service reports
     * playing, so the loop ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Both ringtone actions are received but no work is done for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Everything is ignored unless the service plays
     * this list, so broadcasts about another list leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
                // valueOf throws IllegalArgumentException if the state name is not a PlaybackState
                // constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch(playbackState) {
                    // Preparing shows the pause button and the new title and resets the position
                    // before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the position and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if(progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar already set up by refreshPlaybackUi; without
                // one they are dropped.
                if(progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // blanks the title unless it already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the title while playback is stopped.
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            }
            else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without one changes
                // nothing.
                String errorMessageExtra = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
                if (errorMessageExtra != null) {
                    setTrackTitle(errorMessageExtra);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(labelId);
    }

    /**
     * Static; it depends only on the external storage state, compared with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_RINGTONE, position);
                        } else {
                            setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND, position);
                        } else {
                            setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_ALARM_SOUND, position);
                        } else {
                            setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Shares the now-playing text for the selected row, with a fallback to the default
                // title; a missing playlist or item shows a long toast instead.
                case 4: {
                    if(shareAllowed) {
                        Intent shareIntent = null;
                        int message = 0;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String nowPlaying = buildNowPlayingText(selected);
                                if (nowPlaying.length() == 0) {
                                    message = R.string.listening_to;
                                    String title = DefaultTitleHelper.getTitle(this, defaultTitleId);
                                    nowPlaying = getString(message, title);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            message = R.string.error_no_playlist;
                        }
                        if (shareIntent == null) {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Opens the progress dialog; onPrepareDialog reads pendingInfoItem and starts the
                // fetch.
                case 6: {
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null) {
                            pendingInfoItem = selected;
                            showDialog(DIALOG_METADATA_GETTER);
                        }
                    }
                    break;
                }

                case 11: {
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        // Only downloadable, non-live items are downloaded for later play. Live
                        // streams have no fixed file to cache.
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents whose request code and intent
                            // match apart from extras are shared by the system, so a fixed code
                            // would let a later track's extras replace an earlier one.
                            int pendingSequence = RequestCodes.next();

                            // The autoplay intent targets AudioService with its play action and
                            // carries the index, playlist id, manager prefix, title and a
                            // PendingIntent for reloading the saved playlist. It is wrapped in a
                            // PendingIntent and handed over with the download request.
                            Playlist currentList = playlist;

                            String title = selected.title;
                            Intent autoPlayIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra(KEY_TRACK_INDEX, position);
                            autoPlayIntent.putExtra(KEY_PLAYER_TYPE, 0);
                            if(currentList != null) {
                                autoPlayIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID", currentList.id);
                            }
                            autoPlayIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1586826355_544aa94271_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", title);
                            }
                            Intent reloadPlaylistIntent = Audioplayer_1586826355_544aa94271_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1586826355_544aa94271_playlist.json");
                            autoPlayIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            reloadPlaylistIntent, 0));
                            PendingIntent contentIntent = PendingIntent.getService(this,
                                    pendingSequence, autoPlayIntent, 0);
                            // Without a PendingIntent no download is requested and a long toast is
                            // shown.
                            if(contentIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false, true,
                                            contentIntent);

                                } else {
                                    Intent downloadIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT",
                                            contentIntent);
                                    startService(downloadIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_544aa94271");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;
                }

                // Queues a download without autoplay, for downloadable non-live items only.
                case 12: {
                    Intent downloadIntent = null;
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if(audioCacheService == null) {
                                downloadIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.enqueueDownload(selected.uri);
                            }
                        }
                    }
                    if(downloadIntent != null) {
                        startService(downloadIntent);
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one nothing is sent.
                case 13: {
                    if(playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }

                // Both groups start playback at the position and log the same analytics event.
                case 14:
                case 15: {
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_544aa94271");
                    break;
                }

                case 16: {
                    // Pause is sent only when the service plays this list and the position is
                    // its current track. Stop (17) and rewind (18) follow the same rule.
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Stop follows the same rule as pause.
                case 17: {
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        // A rewind seeks the service to 0 only when it plays this list. The stored
                        // position is reset in either case when the cache service is bound, and the
                        // list is redrawn.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean refreshAdapter = false;
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshAdapter = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refreshAdapter = true;
                            }
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file directly through a bound cache service, or sends a
                // DELETE intent otherwise.
                case 19: {
                    Intent deleteIntent = null;
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null) {
                            if(audioCacheService == null) {
                                deleteIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI", selected.uri);
                            } else {
                                audioCacheService.deleteCachedFile(selected.uri);
                            }
                        }
                    }

                    if(deleteIntent != null) {
                        startService(deleteIntent);
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Below API level 23 the write-settings permission needs no runtime grant, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request code is handled here; other codes reach the base class
        // untouched.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // pendingPermissionRequest holds the request type (1 to 3) and
                    // pendingTrackIndex holds the list position, so the arguments go in that
                    // order. This path runs when the user comes back from the system
                    // write-settings screen: write access is checked again here, and the flow goes
                    // on to the storage-permission step.
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Returning from system settings with access still missing abandons the request.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the REQUEST_WRITE_SETTINGS_* types passed to
        // requestPermissions, and pendingTrackIndex carries the list position. If the prompt
        // is dismissed, grantResults can be empty, which is why the length is checked before
        // reading index 0.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_SETTINGS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including the default branch.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh action
        if(refreshAvailable) {
            // The reference lets the spinner be started or stopped later; a spinner requested
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current modes. Any repeat mode other than ONE_TRACK
        // and ALL_TRACKS checks the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                menuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        View dialogView;

        switch(id) {
            case DIALOG_METADATA_GETTER: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog; with no task it does nothing.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_METADATA_GETTER);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater trackInfoFactory = LayoutInflater.from(this);
                dialogView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill this view each time the dialog is shown.
                trackInfoView = dialogView;

                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this);

                // set title
                dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(dialogView)
                        // Ok without cancel
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });


                // create alert dialog
                dialog = dialogBuilder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int visibility;
        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown with its heading and divider only when its text is non-empty;
            // the title falls back to track_has_no_title.
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(visibility);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(visibility);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(visibility);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(visibility);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(visibility);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(visibility);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(visibility);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(visibility);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(visibility);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(visibility);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(visibility);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(visibility);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(visibility);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(visibility);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(visibility);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(visibility);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(visibility);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(visibility);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(visibility);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(visibility);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(visibility);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(visibility);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(visibility);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than called directly, so the scroll runs on a later
                            // pass of the message queue after setText has reached layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(visibility);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(visibility);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(visibility);
                    }
                }
            }
        } else if(id == DIALOG_METADATA_GETTER) {
            final AudioItem item = pendingInfoItem;
            if(item != null) {
                // Live streams fetch their page with an HtmlMetadataTask unless the uri equals
                // lastBadHtml. In that case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onMetadataTaskComplete(StreamMetadata result) {
                                // A null result records the uri as bad and closes the progress
                                // dialog without showing any info.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                    cancel();
                                    return;
                                }
                                showTrackInfo(item, result);
                            }

                            public void cancel() {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(id);
                            }
                        };
                        HtmlMetadataTask task = new HtmlMetadataTask(callback);
                        infoTask = task;
                        String location = item.uri;
                        task.execute(location);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    {
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onMetadataTaskComplete(StreamMetadata result) {
                                // A null result closes the dialog; unlike the live stream case
                                // nothing is recorded.
                                if (result == null) {
                                    cancel();
                                    return;
                                }
                                showTrackInfo(item, result);
                            }

                            public void cancel() {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(id);
                            }
                        };
                        String location = item.uri;
                        // Local items are read as asset file descriptors. Remote items go through
                        // the file metadata task.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                String assetPath;
                                // The asset path joins the playlist folder and the item uri.
                                // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or
                                // empty folder gives a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder == null || "".equals(folder)) {
                                    assetPath = location;
                                } else {
                                    assetPath = folder + "/" + location;
                                }
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // the dialog removed through a post.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(id);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            infoTask = task;
                            task.execute(location);
                        }
                    }

                }
            } else {
                // No pending item, for example after a restore without one, closes the dialog.
                if(uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(id);
                        }
                    });
                }
            }
        }

    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, startProgressWhenReady records that the spinner should
        // start. onCreateOptionsMenu starts it once the item is created, and the flag also
        // survives recreation.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so no later menu creation restarts the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingInfoItem != null) {
            // Resume fetching track info after recreation.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1586826355_544aa94271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The START action with player type 0 serves as the bind intent only; bindService
                // does not deliver it to onStartCommand.
                Intent startIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra(KEY_PLAYER_TYPE, 0);
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.brilaRia.aghani.hazina.music.Audioplayer_1586826355_544aa94271.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audioplayer_1586826355_544aa94271_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding depends on bindRequested, so it also covers a bind whose callback has not
        // arrived yet.
        if(bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private CacheSyncTask cacheTask;
    /**
     * Local broadcasts stay within this application's process; all three receivers are registered
     * on this manager.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1586826355_544aa94271_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of the controls by id
            // still work.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if(inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list size does not change the view's own size, which lets RecyclerView skip a full
        // relayout on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultTitleId == -1) {
            defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);
        }

        // True when a track info dialog is shown or being prepared
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoActive = true;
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
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        boolean alreadyBusy = Audioplayer_1586826355_544aa94271_PlaylistManager.isLoadingOrExpanding(this);
        if(!alreadyBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1586826355_544aa94271_track_types, R.array.Audioplayer_1586826355_544aa94271_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A normal start accepts a saved file up to one day (86400000 ms) old; with a
                // track info dialog active it passes 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1586826355_544aa94271/playlist_2";
                builder = builder.fromResources(this,
                        R.array.Audioplayer_1586826355_544aa94271_track_files,
                                R.array.Audioplayer_1586826355_544aa94271_track_titles,
                                R.array.Audioplayer_1586826355_544aa94271_track_descriptions,
                                R.array.Audioplayer_1586826355_544aa94271_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the saved values
            // stand.
            if(savedInstanceState == null) {
                refreshAvailable = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audioplayer_1586826355_544aa94271_track_types,
                                R.array.Audioplayer_1586826355_544aa94271_track_files);
            }
            if(Audioplayer_1586826355_544aa94271_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE makes applyToolbarColors take the initial colours from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Play hands the list to the service and starts at the playlist's current
                    // index, or 0 without a playlist.
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(KEY_TRACK_INDEX,
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(KEY_PLAYER_TYPE, 0);
                        startService(intent);
                        Analytics.logEvent("Audio", "Play", "Audioplayer_1586826355_544aa94271");
                    }
                    break;
                }

                case R.id.pause: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    if(isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if(isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and turns shuffle off.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    String toastText;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        toastText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(mode, toastText);

                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch(mode) {
                        case OFF: {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean matched = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                matched = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                matched = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    matched = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    matched = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    matched = false;
                }
                break;
            }

            case R.id.refresh: {
                saveScrollPosition();
                startPlaylistExpand();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586826355_544aa94271");
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // With a track loaded in the service, shares listening_to with its text plus the uri
            // for remote items. Otherwise the playlist's current item is used, and the default
            // title is the last fallback.
            case R.id.share: {
                String toShare="";
                if(audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    toShare = buildNowPlayingText(currentItem);
                }
                if(toShare.length() == 0) {
                    int messageId = R.string.listening_to;
                    String title = DefaultTitleHelper.getTitle(this, defaultTitleId);
                    toShare = getString(messageId, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(shareIntent);
                break;
            }

            default:
                matched = false;
                break;
        }
        return matched || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if(color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * WHITE is treated as no title colour: the active colour then comes from the toolbar theme's
     * contrast colour, or stays as it was if the theme attribute does not resolve. Inactive is
     * derived from active, and both are applied to each control present. Shuffle and repeat get
     * the inactive tint here until their update methods run.
     */
    private void applyToolbarColors(int injectedTitleColor) {
        if(injectedTitleColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            activeColor = injectedTitleColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }
}
