/*
 * Owns one MediaPlayer and a Playlist. Screens bind to read state and send start intents for PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS. Playing a track goes reset, set data source, TRACK_CHANGED,
 * state Preparing, new text, prepareAsync; onPrepared then seeks to startPosition and starts.
 * setState is the one place that changes the state: it mirrors it into the playlist, moves the
 * service in and out of the foreground and broadcasts STATE_CHANGED. Lists that playlist managers
 * load on other threads are kept in a static map by id until a PLAY asks for them.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player every screen binds and commands. It plays the current item of its playlist with a
 * MediaPlayer, moves on by the playlist's shuffle and repeat modes, and tells the screens of every
 * change by local broadcasts. While playing it runs in the foreground, so playback survives
 * leaving the screen.
 */
public class AudioService extends Service {

    /** Mixed case: screens call valueOf on the STATE extra and on the saved "playerState". */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast shares this prefix; senders and receivers elsewhere must
     * build the same strings.
     */
    private static final String PREFIX = "com.brilaRia.aghani.hazina.music.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The lists the managers handed over, by id (they call in from their worker threads). */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

    /** Position in ms at which the next track that is started plays from; used once, then 0. */
    public int startPosition;

    /**
     * Null until setPlaylist hands a list over; screens reach it through getPlaylist.
     */
    private Playlist playlist;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only by setPlaylist; false unless a screen calls setAutoResume(true).
     */
    private boolean autoResume;
    /**
     * True from onBind or onRebind until onUnbind; while it is false, reaching Stopped ends the
     * service.
     */
    private boolean bound;
    private LocalBroadcastManager broadcastManager;
    /** A PLAY for a list that its manager is still loading. */
    private String pendingPlaylistId;
    /**
     * Index of the waiting PLAY; -1 means the list's current track.
     */
    private int pendingTrackIndex;
    /**
     * At most one at a time: a new wait unregisters the old receiver first, so only the latest
     * waiting PLAY is served.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // One player for the service's whole life; each track reuses it through reset(), and
        // onDestroy releases it.
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startPosition is used up whatever its value: 30000 seeks the first prepared
                // track to 30 s, and every later track starts at 0.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                startPosition = 0;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track moves the list on as NEXT does; if no current item remains,
                // playCurrent stops.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                playCurrent();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                fail(currentItem);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only set while a PLAY is waiting for its list.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        // onDestroy is the last callback, so the player is not used after this.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        // A new binder for each bind; onRebind is only called because onUnbind returns true.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /** With no screen left, a stopped player ends the service. */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // A paused or playing player keeps the service alive after the last screen has gone.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        // true makes later binds arrive through onRebind rather than onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; during Preparing it is ignored, and the track starts
            // once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            playCurrent();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX of this service's list. A PLAYLIST_ID of another list (the cache service's
     * autoplay) takes the list its manager handed over, or has the manager load it first.
     */
    private void onPlay(Intent intent) {
        // -1 when absent, meaning the list's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id equal to the current list's id reuses that list, even when a manager has since
        // kept a newer copy under the same id.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = getLoadedPlaylist(id);
            if (loaded == null) {
                waitForPlaylist(id, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                return;
            }
            // setPlaylist may itself stop the old playback, or resume on the new list, before the
            // requested index plays.
            setPlaylist(loaded);
        }
        play(index);
    }

    /** Sends the manager's load intent and plays once the manager answers PLAYLIST_LOADED. */
    private void waitForPlaylist(String id, int index, String managerPrefix, PendingIntent loadIntent) {
        // A second PLAY during the wait overwrites these, and the first request is dropped.
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on the first PLAYLIST_LOADED from that manager, whichever list it
                // announces; if the kept map still lacks the id, the PLAY is dropped.
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                Playlist loaded = getLoadedPlaylist(pendingPlaylistId);
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(pendingTrackIndex);
                }
            }
        };
        // The manager announces under its own prefix: prefix "x." is answered by
        // "x.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        // The receiver is registered before the intent is sent, so an answer that comes at once is
        // not missed. If the PendingIntent was canceled, the receiver stays registered until some
        // answer arrives or onDestroy.
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the track at index (-1 = the current one, or the first after the list ended); the
     * paused current track resumes.
     */
    private void play(int index) {
        AudioItem item = null;
        if (playlist != null) {
            // An invalid index, such as -1, leaves the current index as it is.
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            // A null current item, as after the list has ended, is advanced once; if it is still
            // null, the player stops.
            if (playlist.getCurrentItem() == null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            }
            item = playlist.getCurrentItem();
        }
        if (item == null) {
            stop();
        } else if (state == PlaybackState.Paused && item.matches(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playItem(item);
        }
    }

    /** Plays the playlist's current track, or stops when the list has ended. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
        } else {
            playItem(item);
        }
    }

    private void playItem(AudioItem item) {
        // reset returns the player to its idle state, which setDataSource needs on a player that
        // has been used before.
        player.reset();
        currentItem = item;
        try {
            if (item.isAsset()) {
                // Folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty folder
                // opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            fail(item);
            return;
        }
        // Listeners get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new text, all
        // before preparing begins.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(text);
        // Returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    private void stop() {
        player.reset();
        // Cleared so that getNowPlayingText shows the no-track text and a later play does not
        // count as resuming.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Stopped first, then ERROR, so the screens keep the message on show. */
    private void fail(AudioItem item) {
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play,
                TextUtils.isEmpty(item.title) ? item.uri : item.title));
        send(error);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the list object, so it travels with the Playlist that screens
            // hold.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Runs for every Playing, including each resume, which also updates the notification
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            // false keeps the notification on show while paused, though the service leaves the
            // foreground.
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            if (!bound) {
                stopSelf();
            }
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        // Always reports STREAM as the player type, whatever the track's type.
        changed.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        send(changed);
    }

    /** Titled with the track; a tap opens the playlist's screen (or the app) from the notification. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists leaves it as it is, so this can run on every
            // build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText());
        // The playlist's own screen when it names one, otherwise the app's launch activity; the
        // extra tells the screen it was opened from the notification.
        Intent intent = playlist.activityClassName != null
                ? new Intent().setClassName(this, playlist.activityClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT: a later build for the same target replaces
            // the extras of the existing PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Local broadcast; the screens' filters ask for the default category. */
    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a list. A reloaded copy of the list being played keeps playing; another
     * list stops the player, or with auto-resume plays on at its current track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // isSamePlaylist decides whether a reloaded copy counts as the playing list; null always
        // counts as another list.
        boolean otherList = newPlaylist == null || !newPlaylist.isSamePlaylist(playlist);
        playlist = newPlaylist;
        // A stopped player stays stopped whatever list arrives.
        if (otherList && state != PlaybackState.Stopped) {
            if (autoResume) {
                // The new list is already in place, so play(-1) starts its current track.
                play(-1);
            } else {
                stop();
            }
        }
        if (playlist != null) {
            // The list takes the state the player is in after any stop or resume above.
            playlist.playbackState = state;
        }
    }

    /** Whether a list handed over while another plays goes on playing (screens pass false). */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title line of the track in the player, or the "no track" text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the uri, as in the error message.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** In ms, -1 with no track loaded. */
    public int getPosition() {
        // The player is not asked while Preparing or Stopped.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 with no track loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** A track is prepared (playing or paused). */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track in the player is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            // A seek while Preparing or Stopped is dropped, and POSITION_CHANGED is only sent
            // after a seek that happened.
            player.seekTo(ms);
            Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, ms);
            send(position);
        }
    }

    /**
     * Screens build their command intents from these getters, since the constants are private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a list the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    /** A manager loaded a FRESH list: kept for a later PLAY of that list. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Static, so managers can hand lists over without a bound service; a later list with the
        // same id replaces the earlier one.
        keepPlaylist(loaded);
    }

    /** A manager expanded a list: replaces the kept copy. */
    public static void onPlaylistExpanded(Playlist expanded) {
        keepPlaylist(expanded);
    }

    private static void keepPlaylist(Playlist list) {
        // The map is a plain HashMap shared across threads, so every access goes through this
        // lock.
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(list.id, list);
        }
    }

    private static Playlist getLoadedPlaylist(String id) {
        synchronized (loadedPlaylists) {
            // Kept lists are never removed here, even after they have been played.
            return loadedPlaylists.get(id);
        }
    }
}
