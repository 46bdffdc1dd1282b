package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class Audioplayer_1586826356_57b4f61afbTest {
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;

    @Rule
    public final ScreenDriver screen = new ScreenDriver(Audioplayer_1586826356_57b4f61afb.class);

    private void assertPlaying(String title) {
        assertEquals(PLAYING, screen.service.getState());
        assertEquals(title, screen.service.getCurrentItem().title);
        assertEquals(title, screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void opensWithItsTracks() {
        screen.open();
        assertEquals("Notes", ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, screen.rowCount());
        assertEquals("Note F", screen.row(0).getText().toString());
        assertEquals("Note A", screen.row(1).getText().toString());
        assertEquals("Note C", screen.row(2).getText().toString());
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        screen.open();
        screen.tapRow(1);
        assertPlaying("Note A");
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(isBold(screen.row(1)));
        assertFalse(isBold(screen.row(0)));
    }

    /** AudioListAdapter marks the current track bold. */
    private static boolean isBold(TextView row) {
        return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void playPauseStopPreviousNext() {
        screen.open();
        screen.click(R.id.play);
        assertPlaying("Note F");
        View time = screen.activity().findViewById(R.id.time_current);

        screen.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, screen.service.getState());
        int shown = time.getVisibility();
        screen.run(500);
        assertNotEquals(shown, time.getVisibility());
        screen.click(R.id.play);
        assertPlaying("Note F");
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.click(R.id.next);
        assertPlaying("Note A");
        screen.click(R.id.prev);
        assertPlaying("Note F");
        // No view carries the stop id; the screen takes it as a menu command
        screen.chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, screen.service.getState());
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.open();
        screen.click(R.id.play);
        SeekBar bar = (SeekBar) screen.activity().findViewById(R.id.seekbar);
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, middle, bar.getHeight() / 2f, 0));
        }
        screen.run(0);
        assertEquals(ScreenDriver.TRACK_MS / 2, screen.service.getPosition(), 50);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKept() {
        screen.open();
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        screen.recreate();
        assertChecked(R.id.repeat_mode_all, R.id.shuffle_mode_on);

        screen.chooseOption(R.id.repeat_mode_single);
        screen.chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.service.getShuffleMode());
        screen.recreate();
        assertChecked(R.id.repeat_mode_single, R.id.shuffle_mode_off);
    }

    /** The options menu's submenus check the modes the screen has. */
    private void assertChecked(int repeatItem, int shuffleItem) {
        Menu menu = ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(repeatItem).isChecked());
        assertTrue(menu.findItem(shuffleItem).isChecked());
    }

    @Test
    public void sharesTheNowPlayingText() {
        screen.open();
        screen.tapRow(1);
        screen.chooseOption(R.id.share);
        assertShared("Listening to Note A");
        screen.chooseFromContextMenu(2, "Share");
        assertShared("Listening to Note C");
    }

    private void assertShared(String text) {
        Intent sent = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAndComesBackWhenRecreated() {
        screen.open();
        screen.chooseFromContextMenu(1, "Track info");
        Dialog shown = assertTrackInfo();
        screen.recreate();
        assertNotSame(shown, assertTrackInfo());
    }

    /** The dialog on show, with the track's title and description. */
    private Dialog assertTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Note A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Two seconds of A (880 Hz)",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        return dialog;
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            screen.open();
            // The service holds the screen's own list: its third track becomes a live stream
            AudioItem stream = screen.service.getPlaylist().getItem(2);
            stream.type = AudioItem.TrackType.STREAM;
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            screen.chooseFromContextMenu(2, "Track info");
            screen.chooseFromContextMenu(2, "Track info");
            assertEquals(1, asked.get());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Note C", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        screen.open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying("Note C");
    }
}
