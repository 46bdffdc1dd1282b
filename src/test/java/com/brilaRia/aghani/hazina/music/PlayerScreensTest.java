/*
 * Runs one set of screen tests against every player activity, once per row of screens(). Each row
 * gives the activity class, its toolbar title, its three track titles in list order, and the note
 * that ends the second track's description. A ScreenDriver rule built from the row opens the
 * activity and exposes its AudioService, application and views. Each test drives the screen
 * through row taps, button clicks, menu choices and recreation, then checks the service state
 * against what the views show. The ScreenDriver.ManagedDialogs shadow is installed for every test
 * through the Config.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * The jobs of every player screen, each run through the screen itself with its own tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class PlayerScreensTest {
    /**
     * Shorthand for the state that assertPlaying and the tests compare against.
     */
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;

    /**
     * "{1}" names each run by the title column, so a failing run shows up as, for example, "Pips".
     */
    @Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // The six entries of each row feed the constructor in order: class, title, first, second,
        // third track, then the note that "Two seconds of " is followed by in the track info
        // dialog.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1586826355_3eef03ea99.class, "Pips", "Pip B", "Pip D", "Pip E", "high D (1175 Hz)"},
                {Audioplayer_1586826355_544aa94271.class, "Hums", "Hum C", "Hum E", "Hum G", "low E (165 Hz)"},
                {Audioplayer_1586826355_733ec896c9.class, "Chimes", "Chime G", "Chime B", "Chime D", "B (494 Hz)"},
                {Audioplayer_1586826356_080bf24b5c.class, "Drones", "Drone A", "Drone D", "Drone A2", "low D (147 Hz)"},
                {Audioplayer_1586826356_57b4f61afb.class, "Notes", "Note F", "Note A", "Note C", "A (880 Hz)"},
                {Audioplayer_1586831654_ef217d08d9.class, "Bells", "Bell F#", "Bell A#", "Bell C#", "A# (466 Hz)"},
                {Audioplayer_1586832213_576ba14486.class, "Tones", "Tone A", "Tone C", "Tone E", "C (523 Hz)"},
        });
    }

    /**
     * JUnit requires a rule field to be public. It is built from this run's row in the
     * constructor, so every test method gets its own driver for its own screen.
     */
    @Rule
    public final ScreenDriver screen;
    private final String title;
    private final String[] tracks;
    /** The second track's description: "Two seconds of ..." */
    private final String secondNote;

    public PlayerScreensTest(Class<? extends Activity> screenClass, String title, String first, String second,
            String third, String secondNote) {
        // Only constructs the driver; every test calls open() itself, some with an intent.
        this.screen = new ScreenDriver(screenClass);
        this.title = title;
        this.tracks = new String[] {first, second, third};
        this.secondNote = secondNote;
    }

    /**
     * Four sources must agree: the service is playing, the service's current item has this title,
     * the title view shows it, and the pause button is visible.
     */
    private void assertPlaying(String track) {
        assertEquals(PLAYING, screen.service.getState());
        assertEquals(track, screen.service.getCurrentItem().title);
        assertEquals(track, screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void opensWithItsTracks() {
        screen.open();
        assertEquals(title, ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getTitle());
        // Exactly three rows: the list holds the screen's own tracks and nothing else.
        assertEquals(3, screen.rowCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(tracks[i], screen.row(i).getText().toString());
        }
        // Before anything plays, the title view reads "No track" instead of a track name.
        assertEquals("No track", screen.text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        screen.open();
        screen.tapRow(1);
        assertPlaying(tracks[1]);
        // The total time is formatted as m:ss, so a two-second track shows "0:02".
        assertEquals("0:02", screen.text(R.id.time_total));
        // The bold mark moves to the tapped row and leaves the first row plain.
        assertTrue(isBold(screen.row(1)));
        assertFalse(isBold(screen.row(0)));
    }

    /** AudioListAdapter marks the current track bold. */
    private static boolean isBold(TextView row) {
        // A null typeface counts as not bold. The style must equal BOLD exactly, so a BOLD_ITALIC
        // row would fail this check.
        return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void playPauseStopPreviousNext() {
        screen.open();
        screen.click(R.id.play);
        assertPlaying(tracks[0]);
        View time = screen.activity().findViewById(R.id.time_current);

        screen.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, screen.service.getState());
        // The visibility is recorded before the clock runs. After 500 ms it must have flipped, so
        // the paused time blinks, and the check holds whichever phase it started in.
        int shown = time.getVisibility();
        screen.run(500);
        assertNotEquals(shown, time.getVisibility());
        screen.click(R.id.play);
        assertPlaying(tracks[0]);
        // Resuming leaves the current time shown steadily.
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next followed by previous returns to the first track, and each step starts playing at
        // once.
        screen.click(R.id.next);
        assertPlaying(tracks[1]);
        screen.click(R.id.prev);
        assertPlaying(tracks[0]);
        // No view carries the stop id; the screen takes it as a menu command
        screen.chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, screen.service.getState());
        // Once stopped, the play button is offered again.
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.open();
        screen.click(R.id.play);
        SeekBar bar = (SeekBar) screen.activity().findViewById(R.id.seekbar);
        // The x coordinate is halfway along the track area, between the left and right padding, in
        // the bar's own coordinates.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // A down event and an up event at the same point make a tap at the middle. Each event is
        // stamped with the current uptime.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, middle, bar.getHeight() / 2f, 0));
        }
        screen.run(0);
        // The middle of the bar maps to half of TRACK_MS, within 50 ms. The current time view
        // shows that position as "0:01".
        assertEquals(ScreenDriver.TRACK_MS / 2, screen.service.getPosition(), 50);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKept() {
        screen.open();
        // Each click on the repeat indicator steps the mode: the first gives ONE_TRACK, the second
        // ALL_TRACKS.
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getShuffleMode());
        // After recreation, the modes set by the buttons must still be checked in the toolbar
        // menu.
        screen.recreate();
        assertChecked(R.id.repeat_mode_all, R.id.shuffle_mode_on);

        // The menu items set the same modes as the buttons, and those choices also survive
        // recreation.
        screen.chooseOption(R.id.repeat_mode_single);
        screen.chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.service.getShuffleMode());
        screen.recreate();
        assertChecked(R.id.repeat_mode_single, R.id.shuffle_mode_off);
    }

    /** The options menu's submenus check the modes the screen has. */
    private void assertChecked(int repeatItem, int shuffleItem) {
        // The options are read from the toolbar's menu, because that menu carries the repeat and
        // shuffle submenus.
        Menu menu = ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(repeatItem).isChecked());
        assertTrue(menu.findItem(shuffleItem).isChecked());
    }

    @Test
    public void sharesTheNowPlayingText() {
        screen.open();
        screen.tapRow(1);
        screen.chooseOption(R.id.share);
        // Sharing from the options menu uses the playing track. Sharing from row 2's context menu
        // uses that row's track, even while row 1 plays.
        assertShared("Listening to " + tracks[1]);
        screen.chooseFromContextMenu(2, "Share");
        assertShared("Listening to " + tracks[2]);
    }

    private void assertShared(String text) {
        // getNextStartedActivity takes the oldest start not yet read. The two checks in
        // sharesTheNowPlayingText therefore see the two sends in order.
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
        // After recreation a dialog is showing again, and it is a different instance, so the
        // screen rebuilds it and does not keep the old one.
        assertNotSame(shown, assertTrackInfo());
    }

    /** Recreated while an asset's tags are read and its list still loads: the screen comes back. */
    @Test
    public void trackInfoFetchSurvivesRecreationWhileTheListLoads() {
        screen.open();
        // Every task handed to the executor is dropped, so the tag read never finishes and the
        // dialog stays open through recreation.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                // the tags are still being read
            }
        });
        screen.chooseFromContextMenu(1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Writes "LOADING" under the "STATUS" key of the preferences named after the activity
        // class plus ".PlaylistManager", where the manager keeps its status. The recreated screen
        // therefore finds its list still loading.
        screen.app.getSharedPreferences(screen.activity().getClass().getName() + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        screen.recreate();
        // Passing means the screen came back with its title after recreation, while a tag read was
        // pending and the list was marked as loading.
        assertEquals(title, ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getTitle());
    }

    /** The dialog on show, with the track's title and description. */
    private Dialog assertTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tracks[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Two seconds of " + secondNote,
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // For these tracks the artist line is hidden, not shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        return dialog;
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The "AutoPlayTrack" index counts from zero, so 2 starts the third track without any tap.
        screen.open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(tracks[2]);
    }
}
