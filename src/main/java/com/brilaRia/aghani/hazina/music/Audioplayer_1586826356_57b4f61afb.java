/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls. It drives a bound AudioService by sending it intents, and AudioServiceReceiver
 * mirrors the state, position and now-playing text that the service broadcasts. The playlist is
 * built straight from resource arrays, or, when it can be expanded, comes from a playlist manager
 * service that loads a saved JSON file or expands the arrays and answers through broadcasts that
 * PlaylistManagerReceiver applies. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the playlist, audioService and audioCacheService
 * fields are shared between service connections, receivers and click handlers. Track info flows
 * from the context menu through a progress dialog and a background metadata task into an info
 * dialog. Setting a ringtone passes through write-settings and storage permission steps before
 * SetRingtoneService is started.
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
 * Serves as the click listener for the transport buttons and, through the two AudioListAdapter
 * interfaces, receives row taps and builds each row's context menu, so the adapter calls back into
 * this activity for every list action.
 */
public class Audioplayer_1586826356_57b4f61afb extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuProvider {

    private static boolean sessionActive = true;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether this screen can navigate up to its parent.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. After onServiceConnected or syncServicePlaylist it can be the
     * same object the service plays, so index and mode changes made on one side show on the other.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy, so it is null
     * until the bind completes; almost every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; the context menu download, cancel, rewind and
     * delete actions fall back to plain service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass never outlives the started state
     * of the activity.
     */
    private MarkCachedTask cacheTask;

    private boolean cacheServiceBound;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    int defaultTitleId = 0xffffffff;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarSwatchColor;
    /**
     * Starting tint for the transport icons, replaced by applyThemeColors before the controls are
     * tinted; accentIconColor below begins with the same value.
     */
    private int primaryIconColor = -536870913;
    private int accentIconColor = -536870913;
    private String statusText;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when none. It is used
     * once, by refreshPlaylistAdapter or by onServiceConnected, whichever first finds both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to false in onCreate. When it is true and no autoPlayTrack is set, the first track is
     * played once both a playlist and a service are present.
     */
    private boolean autoPlayPending;
    /**
     * -1 in both pending fields means no sound request is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so onStart does not bind
     * twice and onStop calls unbindService only after a bind was made.
     */
    private boolean bindingStarted = false;
    /**
     * These four flags decide both which context menu entries onCreateTrackContextMenu adds and
     * whether onContextItemSelected acts on them; with these values only the share entry and track
     * info are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog (dialog 2) is showing. Its buttons and cancel clear it, and
     * it is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Display rotation captured in onCreate, -1 when no display could be read.
     */
    private int rotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Metadata task currently running for the info dialog; the progress dialog's cancel and
     * onDestroy cancel it, and its callbacks set it back to null when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo" so that a recreated
     * activity restoring dialog 3 runs the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the URL of the last stream whose metadata could not be read. isNewErrorHtml compares stream URLs against it,
     * and a match skips the metadata fetch.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from resources; decides the onStop save and the onRestart reload.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item of the options menu, null until onCreateOptionsMenu runs or when the menu has
     * no refresh action.
     */
    private MenuItem refreshMenuItem;

    // Brings the cache states of the playlist's items in line with the stored files and the player
    final class MarkCachedTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it without a null check.
         */
        Audioplayer_1586826356_57b4f61afb player;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = player.playlist;
            boolean changed = false;
            if (currentPlaylist != null && player.audioCacheService != null) {
                // Read once per pass, so every item in a pass is judged against the same network
                // and download answers.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (player.audioService != null) {
                    // See if the current playlist is playing or paused
                    boolean isActivePlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                    // When this list is not what the service holds, an empty item stands in so
                    // that no row matches as the active track.
                    AudioItem activeTrackItem = isActivePlaylist ? player.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int nTracks = player.playlist.size();
                    changed = false;
                    // isCancelled is checked each iteration, so cancel(true) in onStop ends the
                    // walk at the next item.
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveTrack = item.matches(activeTrackItem);
                            if (player.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(uri);
                                // A downloaded entry stays downloaded only while the network check
                                // passes and the file is present in the cache folder. Example:
                                // file present but network unavailable gives setDownloaded(uri,
                                // false) and a refresh.
                                if (cacheItem.downloaded) {
                                    if (!(networkAvailable && player.isCachedFileAvailable(cacheItem.fileName))) {
                                        player.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if file is still available so we can re-mark it as cached
                                    if (networkAvailable && player.isCachedFileAvailable(cacheItem.fileName)) {
                                        player.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        player.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are handed to the download queue only when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream. PLAYING or STREAMING on any row other than the
                                // service's current track of this playlist is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Enqueueing does not set changed, so it alone does not
                                        // refresh the list.
                                        player.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isActiveTrack)) {
                                    player.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its state from the player: playing
                            // over a stream becomes STREAMING, playing otherwise PLAYING, paused
                            // PAUSED, and any other player state leaves the entry as it is. Each
                            // such write sets changed, so every pass refreshes the list while a
                            // track plays or is paused.
                            if (isActivePlaylist && isActiveTrack) {
                                CacheItem.CacheState newPlaybackState;
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        newPlaybackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newPlaybackState = CacheItem.CacheState.PLAYING;
                                    }
                                    player.audioCacheService.setState(uri, newPlaybackState);
                                    changed = true;
                                } else if (player.audioService.isPaused()) {
                                    player.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service isn't bound
                    int nTracks = player.playlist.size();
                    changed = false;
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = player.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (player.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (networkAvailable && player.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    player.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && player.isCachedFileAvailable(cacheItem.fileName)) {
                                        player.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // No local file exists
                                        player.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unwraps.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Any result that is not a Boolean counts as no change.
            boolean changed =
                    (result instanceof Boolean) && (boolean) result;

            // Skips the refresh after a cancel, so a list torn down in onStop is not notified.
            if (!isCancelled()
                    && changed && player.recyclerView != null) {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created with the activity, so runnables posted to it run on the main thread; metadata
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time view between visible and invisible, with titleBlinkVisible
     * holding what the next run will show. The Paused state starts it, and stopTitleBlink stops it
     * and forces the view visible.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    /**
     * Shows the service position on the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing, so the chain ends by itself on pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference holds the cache service
            // instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the merge request, so the activity's own
            // cache file is merged into that selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1586826356_57b4f61afb_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Marks the cache as unbound; audioCacheService itself is left as it was.
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for one item as title, then artist, album and year in parentheses
     * joined by commas, then the URI for remote items, all placed into the listening_to string.
     * Example: title "Song", artist "A", no album, year "1999", remote URI U gives "Song (A, 1999)
     * U". With no title the URI alone is used, and a null item gives an empty description inside
     * the string.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            description = item.title;
            // Parentheses appear only when at least one of artist, album or year is non-empty, so
            // a bare title gets no empty "()".
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                }
                description += ")";
            }
            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching
     * the context menu groups. The codes are stored first so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can finish the job later.
     */
    private void setRingtoneWithPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the need; OK requests the
            // permission with the stored code, and Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1586826356_57b4f61afb.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Direct request
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
            }
            // Leaves the pending pair set, so onRequestPermissionsResult can find the track once
            // the user answers.
            return;
        }
        // Permission already granted: the sound is set at once and the pending pair cleared. Any
        // code outside 1 to 3 does nothing here.
        switch (permissionRequest) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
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

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent =
                new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1586826356_57b4f61afb_PlaylistManager.class);
        loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586826356_57b4f61afb_playlist.json");
        loadIntent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from a metadata task callback. The task and pending item are cleared at once, while
     * the dialog swap from progress (3) to info (2) is posted to the handler so it runs on the
     * main thread.
     */
    private void applyTrackMetadata(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Null and the shared empty metadata are both treated as having no stream
                    // data, so only the item title is shown and the listener section stays hidden.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title
                                + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // Status line online when metadata.status is non-zero, offline when zero,
                        // followed by current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcast = getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream metadata carries no artist, album or year, so those sections are
                    // blanked and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shuffle tints the icon with the primary color; sequential and any other mode also reset the
     * drawable and tint it with the accent color. A missing view is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when turning shuffle on. The mode is saved under PLAYLIST_MODE, which getShuffleMode reads
     * before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the local
                // one. When both are the same object the local shuffle above already reordered it,
                // so it is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
     * primary color; OFF and any other mode show the repeat drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon == null) {
            return;
        }
        switch (mode) {
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and saves it
     * under REPEAT_MODE, the key getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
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
     * The pause button shows only when playing is reported and the service holds this playlist; in
     * every other case the play button shows. Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the URL differs from the last one whose metadata could not be read
    private boolean isNewErrorHtml(String url) {
        return (url != null && !url.equals(lastErrorHtml));
    }

    /**
     * False for a null or empty name and while no cache service is bound. Otherwise the name is
     * resolved in the service's cache folder before the file is checked.
     */
    private boolean isCachedFileAvailable(String localFile) {
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getCacheFolder(), localFile).exists();
    }

    /**
     * Shows a dialog that sends the user to the system's modify-system-settings screen for this
     * package with request code 50. onActivityResult resumes from the stored pending pair, and
     * declining clears that pair.
     */
    private void requestWriteSettingsAccess(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app instead of
                                // the general list.
                                intent.setData(Uri.parse("package:"
                                        + "com.brilaRia.aghani.hazina.music"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the playlist to the service, keeping the current track when the service holds the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. With no service playlist, the new one
        // is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service holds a different playlist, it keeps it and this method returns
                // without calling setPlaylist.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current position: its current index is trusted when that
                    // row is the track being played; otherwise the playing item is looked up in
                    // the new playlist by item, then by URI. Example: service plays URI U at index
                    // 4 but the new list has U at 2, so index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list draws the right state for the
                // current row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // A reset start position makes the next play begin at the start of the track.
            audioService.startPosition = 0;
        }
    }

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * An argument of -1 takes the primary color from the contrast color of the toolbar theme, and
     * any other value is used directly. The accent color is the theme's secondary color and
     * defaults to the primary one when the theme attribute is missing. Play, pause, previous, next
     * and the text views take the primary color; shuffle and repeat take the accent color.
     */
    private void applyThemeColors(int toolbarNavigationColor) {
        if (toolbarNavigationColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryIconColor = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            primaryIconColor = toolbarNavigationColor;
        }
        accentIconColor = primaryIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), primaryIconColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryIconColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks run in order and each failure shows a long toast and returns: no mounted external
     * storage, no playlist, invalid track index, live stream, and ringtone on a device without
     * telephony. When all pass, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on such devices.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop. Every
     * broadcast is dropped while the service does not hold this activity's playlist, so another
     * playlist's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or an unknown name.
                switch (AudioService.PlaybackState
                        .valueOf(stateName)) {
                    // A new track is starting: show its text, show the pause button, stop blinking
                    // and reset the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar is looked up again because onStop clears it. The title is blanked
                    // unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi reloads the duration and title and restarts the one-second
                    // progress updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused is the one state that starts the blinker. Every other state stops
                        // it through stopTitleBlink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's state icon follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until refreshPlayerUi has found the seek bar; a
                // missing extra counts as position 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.brilaRia.aghani.hazina.music.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. A stopped service blanks non-empty text
                // unless the title already shows no-track, matching what the Stopped case does.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.brilaRia.aghani.hazina.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brilaRia.aghani.hazina.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the local
     * one, a missing file starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Since && binds tighter than ||, this reads: no service, or the service holds a
                // non-null playlist other than the current one. It is judged against the old
                // playlist, before the loaded one replaces it.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Saved modes are read before the switch and then override whatever the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through a static field rather than
                // through the broadcast.
                Playlist loadedPlaylist = Audioplayer_1586826356_57b4f61afb_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back to the JSON file so the saved copy carries the current modes.
                    savePlaylistToFile();
                    // Safe to dereference audioService here, because updateService stays true only
                    // when the service exists.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // After a reload of a paused session the time label starts blinking again, as
                    // in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file: the playlist is rebuilt from the resource arrays, and that answer
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylistFromResources();
                return;
            }
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without a save here, since the expand
                // request asks the manager to save after expanding. The refresh animation is
                // stopped even when no playlist came back.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1586826356_57b4f61afb_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING affects the screen.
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

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Hands the manager an empty playlist shell with this screen's id, the current modes and the
     * activity class, then asks it to fill the shell from the four resource arrays and save it as
     * the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylistFromResources() {
        Intent intent =
                new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audioplayer_1586826356_57b4f61afb_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1586826356_57b4f61afb/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audioplayer_1586826356_57b4f61afb_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1586826356_57b4f61afb_track_files);
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1586826356_57b4f61afb_track_titles);
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1586826356_57b4f61afb_track_descriptions);
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1586826356_57b4f61afb_track_types);
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586826356_57b4f61afb_playlist.json");
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. Without both a playlist and a service nothing else happens; otherwise a
     * pending auto-play runs here.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audioplayer_1586826356_57b4f61afb);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // Plays the requested track only when the service is stopped, or paused on another
            // playlist, so a paused session of this playlist is not restarted. autoPlayTrack is
            // cleared either way, so the request is used once.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * One fixed preferences file holds the shuffle and repeat modes, separate from the
     * per-activity file used for the scroll position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.brilaRia.aghani.hazina.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the local playlist, then the service, then OFF. Because a
     * missing key already yields OFF, the later fallbacks are reached only when getAudioPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = (audioService != null)
                        ? audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = (audioService != null)
                        ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is saved; a stored string that names no RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences audioPrefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is saved; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences audioPrefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    audioPrefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, together with the
     * playlist's playback state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // name() requires a non-null playbackState on the playlist.
                    editor.putString("playbackState", playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * false while no service is bound.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * Devices whose phone type is NONE have no voice radio; when no TelephonyManager is returned
     * the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the refresh progress, and
            // collapsing it in stopRefreshAnimation ends it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not restart an animation that
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again each time, since onStop drops it. When the service holds
     * this playlist, the bar is enabled, filled from the loaded track and wired for user seeking.
     * Otherwise everything is reset to 0:00 with the no-track title.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = 0;
                    // The maximum is set to the duration before the progress is set, because the
                    // progress is clamped to the current maximum.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing is shown
                    // yet, or the no-track text is shown, so an error message already shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one-second progress chain is started only while playing; progressUpdater
                    // stops itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is installed on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean byUser) {
                        // Only user drags matter. The service seeks only while it holds this
                        // playlist, but the time label follows the drag in both cases.
                        if (byUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTime(TimeFormatter.format(newPosition));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // With no matching session, every row is redrawn so that none still shows a
                // playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager saves the playlist passed in through setLoadedPlaylist, under the same file name that
     * startPlaylistLoad reads.
     */
    private void savePlaylistToFile() {
        Intent intent =
                new Intent("com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.action.SAVE",
                        null, this, Audioplayer_1586826356_57b4f61afb_PlaylistManager.class);
        intent.putExtra("com.brilaRia.aghani.hazina.music.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586826356_57b4f61afb_playlist.json");
        Audioplayer_1586826356_57b4f61afb_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forcing the view visible keeps a stop that lands on the hidden half of a blink from leaving
     * the time hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports a position as -1 when a row has none.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_57b4f61afb");
    }

    /**
     * Each entry's group id selects the action and its item id carries the track position, which
     * onContextItemSelected reads back. The groups are 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same condition setRingtoneOrSound
            // checks.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes the position current, gives the service this playlist and sends its play action with
     * the track index. Nothing is sent when the adapter has no item at that position or no service
     * is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(position)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // A service not yet bound gets a bind using the same intent; once connected,
            // onServiceConnected refreshes the screen.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText keeps the text even before the view exists; it is saved across recreation and
     * compared with the no-track string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * On connect, the screen is refreshed, blinking restarts for a paused session of this
     * playlist, the playlists are reconciled, and any pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as ours replaces the local object,
                // so both sides share one playlist. An empty or missing one is given ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Covers the case where the playlist was ready before the service connected, so
                // refreshPlaylistAdapter could not run the auto-play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are read through the getters, so saved preferences decide them even when the
            // service had its own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 keeps the controls' default background; the title color is passed on,
     * where -1 again means the theme's contrast color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(swatchTitleColor);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586826356_57b4f61afb_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the transport controls, wires the buttons and the list, restores saved dialog and
     * title state, and then chooses where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1586826356_57b4f61afb_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // 0xffffffff marks the id as not yet set.
        if (defaultTitleId == 0xffffffff) {
            defaultTitleId = DefaultTitleHelper.getDefaultTitleId(this);
        }

        // The local flag is also true when an info fetch was pending at save time, while the field
        // holds only the saved dialog flag; the load below tests both.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
                // Restores the title text before any service state arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audioplayer_1586826356_57b4f61afb_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1586826356_57b4f61afb_track_types,
                    R.array.Audioplayer_1586826356_57b4f61afb_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a file up to 86400000 milliseconds (one day) old is accepted; when an
                // info dialog is being restored, a maximum age of 0 is passed instead.
                startPlaylistLoad((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built directly from the four resource arrays and
                // shown without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1586826356_57b4f61afb/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1586826356_57b4f61afb_track_files,
                        R.array.Audioplayer_1586826356_57b4f61afb_track_titles,
                        R.array.Audioplayer_1586826356_57b4f61afb_track_descriptions,
                        R.array.Audioplayer_1586826356_57b4f61afb_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start, since recreation already restored both flags; the chained
                // assignment sets them to the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1586826356_57b4f61afb_track_types,
                        R.array.Audioplayer_1586826356_57b4f61afb_track_files);
            }
            // Shows the refresh progress while an expansion from an earlier instance is still
            // running.
            if (Audioplayer_1586826356_57b4f61afb_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Themes the controls at once; onToolbarSwatchReady may recolor them later.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service unless a bind is already under way, registers the three receivers
     * once each, and refreshes the controls. Until the bind completes the controls show the idle
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.brilaRia.aghani.hazina.music.broadcast.STATE_CHANGED");
            filter.addAction("com.brilaRia.aghani.hazina.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brilaRia.aghani.hazina.music.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it.
            filter.addAction("com.brilaRia.aghani.hazina.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.brilaRia.aghani.hazina.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.brilaRia.aghani.hazina.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brilaRia.aghani.hazina.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.brilaRia.aghani.hazina.music.Audioplayer_1586826356_57b4f61afb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Usually runs before the service connects, so the idle state is shown until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds, unregisters every receiver and drops cached views, so that
     * onStart can rebuild all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audioplayer_1586826356_57b4f61afb_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindingStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next lookup finds the views again instead of using stale references.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the metadata task keeps its callback from opening dialogs on a destroyed
     * activity.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Share text comes from the service's now-playing text plus the stream URI for remote
            // items while a track is loaded, otherwise from the playlist's current item, otherwise
            // from the default title.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying =
                                getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String streamUrl = audioItem.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += streamUrl;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                // Fallback when no title or URI was found, so the shared text is never empty.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            DefaultTitleHelper.getTitle(this, defaultTitleId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                handled = true;
                startActivity(intent);
                break;
            }
            // The stop action goes through startService, so the service receives it as a command.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are applied only when a playlist exists; otherwise handled stays
            // false and the item goes to the superclass.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the refreshed list reopens at the
            // same row.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylistFromResources();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586826356_57b4f61afb");
                handled = true;
            }
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The share item is shown as a toolbar action when shareMenuVisible is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem is set just above, so this call expands the item and clears the
            // deferred flag.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Ticks the current shuffle and repeat choices in their submenus each time the menu opens,
     * reading them through the getters so saved preferences win.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item ids carry the track position and group ids the action, so one switch serves every row.
     * An id of -1 is passed to the superclass unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        int groupId = item.getGroupId();
        // Stores the track and opens the progress dialog; onPrepareDialog for dialog 3 starts the
        // metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Ringtone, notification and alarm first need write-settings access, then storage
        // permission, then SetRingtoneService, each step resuming from the pending pair when the
        // user has to answer.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsAccess(1, id);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsAccess(2, id);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsAccess(3, id);
                    }
                }
                break;
            // Shares one track's description; a missing playlist or item shows an error toast
            // instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            if (description.length() == 0) {
                                description =
                                        getString(R.string.listening_to,
                                                DefaultTitleHelper.getTitle(this, defaultTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: {
                // Download the track and play it once it is cached
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes, so one
                        // does not replace another as matching PendingIntents with the same code
                        // would.
                        int requestCode = RequestCodes.next();
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, title when present, and a PendingIntent that
                        // loads the saved playlist file. The cache service is handed this intent
                        // to start playback after the download.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brilaRia.aghani.hazina.music.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1586826356_57b4f61afb_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audioplayer_1586826356_57b4f61afb_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1586826356_57b4f61afb_playlist.json");
                        // The nested load intent gets its own request code as well, separate from
                        // the play intent's code taken above.
                        playIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same URI and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheServiceIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_57b4f61afb");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without auto-play, directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise; live streams and non-downloadable items are
            // skipped.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling is possible only while the cache service is bound; otherwise the choice
            // does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(id);
                Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_57b4f61afb");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds, so a menu on another row cannot interrupt playback.
            case 16:
                if (audioService != null) {
                    Intent pauseIntent;
                    boolean samePlaylist = (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    Intent stopIntent;
                    boolean samePlaylist = (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track playing now the player seeks to 0 as well. Any other track
                    // only has its saved progress reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.brilaRia.aghani.hazina.music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.brilaRia.aghani.hazina.music.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection.
        return true;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while metadata
     * loads. Managed dialogs are created once and refilled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // builds a fresh one and starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * For dialog 2, each section (heading, rule line, text) is shown only when its value is
     * non-empty and hidden otherwise. For dialog 3 the metadata fetch for the pending track is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View textRuleView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                textRuleView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                textRuleView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                textRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                textRuleView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; scrolling before the text
                            // is measured would have no room to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (textRuleView != null) {
                        textRuleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams read the stream's status page, asset tracks go through
                // AssetMetadataTask, and every other track goes through FileMetadataTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Example: the stream at URI U failed before, so lastErrorHtml equals U;
                        // no new request is made and the dialog opens with only the item's title
                        // and description.
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoCallback listener =
                                    new TrackInfoCallback() {
                                        @Override
                                        public final void onMetadataTaskComplete(StreamMetadata metadata) {
                                            // null: the stream's status page could not be read
                                            if (metadata == null) {
                                                // Remembering the failing URI makes the next request
                                                // for it skip the fetch, as traced above.
                                                lastErrorHtml = item.uri;
                                                applyTrackMetadata(item, StreamMetadata.empty());
                                                return;
                                            }
                                            applyTrackMetadata(item, metadata);
                                        }
                                    };
                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] { item.uri });
                            return;
                        }
                        applyTrackMetadata(item, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    MetadataListener listener =
                            new MetadataListener() {
                                @Override
                                public final void onMetadataReady(String title, String artist, String album, byte[] albumArt, String year, String country, String category) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                    // An empty tag title falls back to the playlist title; album
                                    // art, country and category are not shown.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetUri = item.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetFile = (assetPath != null && !"".equals(assetPath))
                                    ? assetPath + "/" + assetUri : assetUri;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows the dialog with only the item's title and description.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription =
                                                item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] { item.uri });
                    return;
                }
                // With no pending track, for instance after a cancel, the progress dialog is
                // swapped for the info dialog showing whatever the trackInfo fields hold.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showDialog(2);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The scroll position is saved on every pause, so restoreScrollPosition finds it when the list
     * is rebuilt.
     */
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

    /**
     * The info dialog's scroll offset is read only while that dialog is showing; every other field
     * is saved under the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are those used by setRingtoneWithPermission, and
        // pendingTrackIndex holds the track position. A refusal sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAccess. When
     * access was granted, the stored request runs again through setRingtoneWithPermission, which
     * then handles storage permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest,
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining the instance; onPause sets the flag
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only an expandable playlist is refreshed on return. An EXPANDED status triggers a new
     * expansion, a SAVED status reloads the file accepting it up to one day old, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audioplayer_1586826356_57b4f61afb_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Plays the playlist's current track after handing the playlist to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brilaRia.aghani.hazina.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.logEvent("Audio", "Play", "Audioplayer_1586826356_57b4f61afb");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service does not hold this playlist, previous and next only move the local
            // current index and redraw the list. The else branch runs only with a bound service,
            // because isCurrentPlaylistPlaying is false without one.
            if (!isCurrentPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent previousIntent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(previousIntent);
            }
        } else if (id == R.id.next) {
            if (!isCurrentPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, toasting the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

}
