package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class Audioplayer_1586826356_080bf24b5cTest {
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;

    @Rule
    public final ScreenDriver screen = new ScreenDriver(Audioplayer_1586826356_080bf24b5c.class);

    private void assertPlaying(String title) {
        assertEquals(PLAYING, screen.service.getState());
        assertEquals(title, screen.service.getCurrentItem().title);
        assertEquals(title, screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void opensWithItsTracks() {
        screen.open();
        assertEquals("Drones", ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, screen.rowCount());
        assertEquals("Drone A", screen.row(0).getText().toString());
        assertEquals("Drone D", screen.row(1).getText().toString());
        assertEquals("Drone A2", screen.row(2).getText().toString());
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        screen.open();
        screen.tapRow(1);
        assertPlaying("Drone D");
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
        assertPlaying("Drone A");
        View time = screen.activity().findViewById(R.id.time_current);

        screen.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, screen.service.getState());
        int shown = time.getVisibility();
        screen.run(500);
        assertNotEquals(shown, time.getVisibility());
        screen.click(R.id.play);
        assertPlaying("Drone A");
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.click(R.id.next);
        assertPlaying("Drone D");
        screen.click(R.id.prev);
        assertPlaying("Drone A");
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
        assertShared("Listening to Drone D");
        screen.chooseFromContextMenu(2, "Share");
        assertShared("Listening to Drone A2");
    }

    private void assertShared(String text) {
        Intent sent = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTitleAndDescription() {
        screen.open();
        screen.chooseFromContextMenu(1, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Drone D", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Two seconds of low D (147 Hz)",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        screen.open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying("Drone A2");
    }
}
