/*
 * Drives the audio service under Robolectric with the start intents and local broadcasts the
 * screens use, then checks its state, notification and broadcasts. The setup builds and binds the
 * service, records every broadcast in arrival order, and registers fake media so the shadow player
 * can prepare and finish tracks. Each test installs a playlist, sends commands straight to
 * onStartCommand, and advances the main looper. Advancing the looper lets the scheduled player
 * callbacks and broadcast deliveries run before the assertions read the recorded intents.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name in these tests is this prefix plus a suffix, so the
     * strings must match the service's constants exactly.
     */
    private static final String P = "com.brilaRia.aghani.hazina.music.";
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;
    private static final AudioService.PlaybackState STOPPED = AudioService.PlaybackState.Stopped;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order and never cleared within a test, so states() and lastBroadcast()
     * see the whole history from setup onward.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Intent bindIntent;
    private AudioService service;

    /** Binds the way the screens do and listens with their filter. */
    @Before
    public void bind() {
        bindIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bindIntent.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
        // Tests call the instance the binder refers to, which is the object a bound screen would
        // reach.
        service = (AudioService) ((ServiceBinder) created.onBind(bindIntent)).serviceRef.get();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent that carries CATEGORY_DEFAULT matches only a filter listing it, while intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each MediaInfo gives a 10000 ms duration and a 100 ms preparation delay, so a 200 ms
        // idle after PLAY is enough to reach Playing and 10000 ms more runs a track to its end.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
    }

    /**
     * Takes alternating file and title arguments, and integer division drops an odd trailing one
     * (5 arguments give 2 tracks); every track gets the same type and a null third value.
     */
    private static Playlist playlist(String id, String type, String... filesAndTitles) {
        int count = filesAndTitles.length / 2;
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = filesAndTitles[2 * i];
            titles[i] = filesAndTitles[2 * i + 1];
            types[i] = type;
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, new String[count], types).build();
    }

    /**
     * Three remote tracks whose sources are the ones registered with fake media in setup.
     */
    private static Playlist tracks(String id) {
        return playlist(id, "REMOTE", "http://example.com/0.mp3", "Track 0", "http://example.com/1.mp3", "Track 1",
                "http://example.com/2.mp3", "Track 2");
    }

    /** startService as the screens do it, then the main looper runs for ms. */
    private void command(String action, int trackIndex, long ms) {
        // The service is invoked directly rather than started by the system; -1 is passed for
        // actions that take no track.
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        idle(ms);
    }

    /**
     * idleFor advances the clock and runs main-looper tasks due within that time, which fires the
     * shadow player's preparation, completion and error events and delivers local broadcasts.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsSeeksPausesResumesAndStops() {
        Playlist list = tracks("play");
        list.activityClassName = P + "Audioplayer_1586826355_3eef03ea99";
        service.setPlaylist(list);
        // The 200 ms covers the 100 ms preparation, so the service is already Playing when the
        // asserts run.
        command(service.getPlayAction(), 1, 200);
        assertEquals(PLAYING, service.getState());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals("Track 1", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's tap intent must open the activity class named by the playlist and
        // mark itself as coming from the notification.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(list.activityClassName, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        service.seekTo(4000);
        // Local broadcasts reach receivers through the main looper, so idle(0) is needed before
        // the position broadcast can be read.
        idle(0);
        assertEquals(4000, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        command(service.getPauseAction(), -1, 1000);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With no time advanced after resuming the same track, the position must still be the 4000
        // ms seek point.
        command(service.getPlayAction(), 1, 0);
        assertEquals(4000, service.getPosition());

        // Unbinding first leaves STOP as the only thing keeping the service alive, so the stopSelf
        // check covers the stop path.
        service.onUnbind(bindIntent);
        command(service.getStopAction(), -1, 0);
        // Preparing appears once because resuming the paused track goes straight to Playing
        // without preparing again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // repeat mode, index after NEXT from the last track, index after PREVIOUS from the first
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, -1, 0},
                {Playlist.RepeatMode.ONE_TRACK, 2, 0},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 2},
        };
        // Each row starts on the last track (index 2) and then on the first (index 0); a NEXT
        // result of -1 means playback must end Stopped.
        for (Object[] c : cases) {
            Playlist list = tracks("modes");
            service.setPlaylist(list);
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            command(service.getPlayAction(), 2, 200);
            command(service.getNextAction(), -1, 200);
            int next = (Integer) c[1];
            assertEquals(c[0].toString(), next, list.getCurrentIndex());
            assertEquals(c[0].toString(), next == -1 ? STOPPED : PLAYING, service.getState());
            assertSame(list.getItem(next), service.getCurrentItem());

            // Playing index 0 on the same list is done before PREVIOUS so every row checks the
            // wrap from the first track.
            command(service.getPlayAction(), 0, 200);
            command(service.getPreviousAction(), -1, 200);
            assertEquals(c[0].toString(), c[2], list.getCurrentIndex());
            assertEquals(PLAYING, service.getState());
            assertSame(list.getItem((Integer) c[2]), service.getCurrentItem());
        }
    }

    @Test
    public void trackEndPlaysTheNextAndTheListEndsStopped() {
        Playlist list = playlist("end", "REMOTE", "http://example.com/0.mp3", "Track 0",
                "http://example.com/1.mp3", "Track 1");
        service.setPlaylist(list);
        command(service.getPlayAction(), 0, 200);
        // Track 0 needs 100 ms of preparation plus 10000 ms of play, so by this point it has
        // completed and the service has moved on to track 1.
        idle(10000);
        assertEquals(PLAYING, service.getState());
        assertSame(list.getItem(1), service.getCurrentItem());
        // Another 10000 ms runs track 1 past its end; the list has no later track, so the service
        // stops.
        idle(10000);
        assertEquals(STOPPED, service.getState());
        assertEquals(-1, list.getCurrentIndex());
        // The playlist's own state field must also record Stopped, along with the reset index.
        assertEquals(STOPPED, list.playbackState);
    }

    @Test
    public void failingSourcesSendErrorAfterStopped() {
        // an asset that is not in the APK
        service.setPlaylist(playlist("errors", "ASSET", "missing.mp3", "Missing"));
        // A missing asset fails before any time passes, so idle(0) is enough to see Stopped and
        // the error naming the track title.
        command(service.getPlayAction(), 0, 0);
        assertEquals(STOPPED, service.getState());
        assertEquals("Unable to play Missing", lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // a stream the player fails on while playing
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 100);
        // The fake stream raises an error 1000 ms into playback, and the 2000 ms idle covers the
        // 100 ms preparation plus that offset.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com/live"), info);
        service.setPlaylist(playlist("live", "STREAM", "http://example.com/live", "Live"));
        command(service.getPlayAction(), 0, 2000);
        assertEquals(STOPPED, service.getState());
        // The order matters: the error must be the very last broadcast and the Stopped state
        // change must come just before it.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play Live", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 2).getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void autoplayOfAnUnloadedListLoadsItThroughItsManager() {
        // The load target is only a class name; Robolectric records the start without running any
        // such service.
        Intent load = new Intent("test.Manager.action.LOAD");
        load.setClassName(app, "test.Manager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "autoplay");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "test.Manager.");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // PLAY arrives with a playlist id and no playlist installed, so the service must fire the
        // supplied load intent instead of playing.
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertEquals("test.Manager.action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // the manager's answer
        Playlist loaded = tracks("autoplay");
        // The playlist is handed over first; the broadcast named with the manager prefix then
        // tells the service to pick it up.
        AudioService.onPlaylistLoaded(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("test.Manager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // 200 ms covers preparation, and the track index from the original PLAY request must
        // survive the load.
        idle(200);
        assertSame(loaded, service.getPlaylist());
        assertEquals(PLAYING, service.getState());
        assertSame(loaded.getItem(1), service.getCurrentItem());
    }
}
