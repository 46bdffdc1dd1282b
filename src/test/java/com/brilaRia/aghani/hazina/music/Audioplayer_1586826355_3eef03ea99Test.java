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
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class Audioplayer_1586826355_3eef03ea99Test {
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;

    @Rule
    public final ScreenDriver screen = new ScreenDriver(Audioplayer_1586826355_3eef03ea99.class);

    private void assertPlaying(String title) {
        assertEquals(PLAYING, screen.service.getState());
        assertEquals(title, screen.service.getCurrentItem().title);
        assertEquals(title, screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void opensWithItsTracks() {
        screen.open();
        assertEquals("Pips", ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, screen.rowCount());
        assertEquals("Pip B", screen.row(0).getText().toString());
        assertEquals("Pip D", screen.row(1).getText().toString());
        assertEquals("Pip E", screen.row(2).getText().toString());
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        screen.open();
        screen.tapRow(1);
        assertPlaying("Pip D");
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
        assertPlaying("Pip B");
        View time = screen.activity().findViewById(R.id.time_current);

        screen.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, screen.service.getState());
        int shown = time.getVisibility();
        screen.run(500);
        assertNotEquals(shown, time.getVisibility());
        screen.click(R.id.play);
        assertPlaying("Pip B");
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.click(R.id.next);
        assertPlaying("Pip D");
        screen.click(R.id.prev);
        assertPlaying("Pip B");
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
        assertShared("Listening to Pip D");
        screen.chooseFromContextMenu(2, "Share");
        assertShared("Listening to Pip E");
    }

    private void assertShared(String text) {
        Intent sent = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndComesBackWhenRecreated() {
        // Every asset the retriever opens reads as one source, tagged here
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuned");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        screen.open();
        screen.chooseFromContextMenu(1, "Track info");
        Dialog shown = assertTrackInfo();
        screen.recreate();
        assertNotSame(shown, assertTrackInfo());
    }

    /** The dialog on show: the track's title (it has no title tag), its tags and description. */
    private Dialog assertTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Pip D", text(dialog, R.id.title_text));
        assertEquals("The Bells", text(dialog, R.id.artist_text));
        assertEquals("Tuned", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("Two seconds of high D (1175 Hz)", text(dialog, R.id.description_text));
        return dialog;
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        screen.open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying("Pip E");
    }
}
