/*
 * Starts each screen's playlist manager, found by the screen name plus "_PlaylistManager", as an
 * IntentService under Robolectric, and listens on a local receiver for its five answer broadcasts.
 * Tests build SAVE, LOAD, EXPAND and CANCEL intents the way the screens do, and hand playlists
 * over through the manager's static get/set slot. Each command is started, then the service's
 * worker looper and the main looper are idled in that order so the answer lands in answers. Every
 * answer is checked twice: by its action, and by the STATUS string the manager leaves in
 * preferences named after the screen.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Drives each screen's PlaylistManager through the intents its screen sends and listens for the
 * answers the screen's receiver listens for. EXPAND takes a track list of the resources: the first
 * screen's arrays serve every manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The package prefix is joined to the screen name to form class names, action and broadcast
     * prefixes, and preference file names.
     */
    private static final String P = "com.brilaRia.aghani.hazina.music.";
    /**
     * Extra keys use one shared prefix for every manager, unlike actions, which carry the screen
     * name.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms; the largest file age a LOAD in these tests accepts.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Runs are named by the screen name in column 0.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1586826355_3eef03ea99", "CurrentPlaylist"},
                {"Audioplayer_1586826355_544aa94271", "CurrentPlaylist"},
                {"Audioplayer_1586826355_733ec896c9", "LoadedPlaylist"},
                {"Audioplayer_1586826356_080bf24b5c", "CurrentPlaylist"},
                {"Audioplayer_1586826356_57b4f61afb", "LoadedPlaylist"},
                {"Audioplayer_1586831654_ef217d08d9", "CurrentPlaylist"},
                {"Audioplayer_1586832213_576ba14486", "CurrentPlaylist"},
        });
    }

    private final String screen;
    /** The manager's static slot the screens hand the playlist over in: get/set + this. */
    private final String slot;
    private final Class<? extends IntentService> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper. runAll clears it before every command, so it only
     * ever holds that command's answers.
     */
    private final List<Intent> answers = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };
    /**
     * Created fresh before each test and destroyed after it.
     */
    private ServiceController<? extends IntentService> controller;
    /**
     * Incremented for every command, so each startCommand gets a new start id.
     */
    private int startId;

    public PlaylistManagersTest(String screen, String slot) throws ClassNotFoundException {
        this.screen = screen;
        this.slot = slot;
        // Fails with ClassNotFoundException if the screen has no manager class, and with
        // ClassCastException if the class is not an IntentService.
        managerClass = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void startManager() {
        IntentFilter filter = new IntentFilter();
        // Only these five answers are collected. Each action name is the screen's prefix plus
        // "broadcast." plus the answer name.
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; every command is delivered later through startCommand in runAll.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void stopManager() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Unregisters first so that no answer arrives during shutdown, then destroys the service,
        // which also quits its worker looper.
        controller.destroy();
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        Playlist playlist = playlist();
        // save returns the manager's one answer, so the SAVED status is checked straight away.
        assertAnswer("PLAYLIST_SAVED", "SAVED", save(playlist));

        assertAnswer("PLAYLIST_LOADED", "FRESH", run(load(ONE_DAY)));
        // After a LOAD the slot holds a new object read from the file. assertNotSame shows it is
        // not the saved instance, and isIdentical shows its content matches.
        Playlist loaded = (Playlist) ReflectionHelpers.callStaticMethod(managerClass, "get" + slot);
        assertNotSame(playlist, loaded);
        assertTrue(playlist.isIdentical(loaded));
    }

    @Test
    public void oldFileIsStaleUnlessAnyAgeIsAccepted() throws Exception {
        save(playlist());
        File file = new File(app.getFilesDir(), fileName());
        JSONObject json = new JSONObject(read(file));
        // The stored timestamp is set to one day plus 3600000 ms, that is 25 hours, before now, so
        // it is an hour past the ONE_DAY limit.
        json.put("timestamp", System.currentTimeMillis() - ONE_DAY - 3600000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        Intent answer = run(load(ONE_DAY));
        assertAnswer("PLAYLIST_NOT_LOADED", "STALE", answer);
        // The STALE status comes back in the answer's extra as well as in preferences.
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
        // The reload intent the screens hand to the player takes a file of any age.
        Intent reload = ReflectionHelpers.callStaticMethod(managerClass, "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, fileName()));
        assertAnswer("PLAYLIST_LOADED", "FRESH", run(reload));
    }

    @Test
    public void missingFileIsNotFound() {
        // Nothing has been saved in this test, so the file does not exist.
        Intent answer = run(load(ONE_DAY));
        assertAnswer("PLAYLIST_NOT_LOADED", "NOT_FOUND", answer);
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    /** As the screens' expandPlaylist(): the list through the slot, the arrays' ids in the intent. */
    @Test
    public void expandAnswersExpandedThenSaves() {
        // The id and activity class name tie the unexpanded list to this screen; expansion must
        // keep both.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist_0";
        builder.activityClassName = P + screen;
        ReflectionHelpers.callStaticMethod(managerClass, "set" + slot, ClassParameter.from(Playlist.class, builder.build()));
        // runAll and not run, because this command gives two answers, which are read in order
        // below.
        runAll(expand());

        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertAnswer("PLAYLIST_SAVED", "SAVED", answers.get(1));
        Playlist expanded = (Playlist) ReflectionHelpers.callStaticMethod(managerClass, "get" + slot);
        assertEquals(builder.id, expanded.id);
        assertEquals(3, expanded.size());
        // The third title of the 576ba14486 arrays, which every manager is given regardless of its
        // screen.
        assertEquals("Tone E", expanded.getItem(2).title);
        // The player's copy, which a PLAY of this list by its id takes, is the expanded one.
        assertSame(expanded, ReflectionHelpers.callStaticMethod(AudioService.class, "getLoadedPlaylist",
                ClassParameter.from(String.class, builder.id)));
        // Its notification opens the screen that handed it in, now and after a LOAD.
        assertEquals(P + screen, expanded.activityClassName);
        // This LOAD reads back the file that SAVE_AFTER_EXPANDING just wrote.
        run(load(ONE_DAY));
        assertEquals(P + screen, ((Playlist) ReflectionHelpers.callStaticMethod(managerClass, "get" + slot)).activityClassName);
    }

    /** A CANCEL before the EXPAND is handled: one answer, that it was cancelled. */
    @Test
    public void expandAfterCancelAnswersCancelledOnce() {
        ReflectionHelpers.callStaticMethod(managerClass, "set" + slot, ClassParameter.from(Playlist.class, playlist()));
        // The CANCEL is sent before any EXPAND. Its answers, if any, are cleared when run starts
        // the EXPAND.
        runAll(new Intent(prefix() + "action.CANCEL", null, app, managerClass));
        // run also asserts that the EXPAND gives exactly one answer.
        Intent answer = run(expand());
        assertAnswer("ERROR", "CANCELLED_EXPANDING", answer);
        assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
    }

    /** As the screens' expandPlaylist(): the arrays' ids in the intent, saved after. */
    private Intent expand() {
        Intent intent = new Intent(prefix() + "action.EXPAND", null, app, managerClass);
        // The four resource array ids are sent, not the arrays; the manager reads the strings
        // itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1586832213_576ba14486_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1586832213_576ba14486_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586832213_576ba14486_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586832213_576ba14486_track_types);
        intent.putExtra(EXTRA + "FILENAME", fileName());
        // Asks the manager to save after expanding, which is why an EXPAND normally gives a second
        // answer, PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private String prefix() {
        // For example, P + "Audioplayer_1586832213_576ba14486" + ".PlaylistManager." is followed
        // by "action.LOAD" or "broadcast.PLAYLIST_LOADED".
        return P + screen + ".PlaylistManager.";
    }

    private String fileName() {
        // A bare name; oldFileIsStaleUnlessAnyAgeIsAccepted finds the file under the app's files
        // dir.
        return screen + "_playlist.json";
    }

    /** As the screens' savePlaylist(): the playlist goes through the manager's static slot. */
    private Intent save(Playlist playlist) {
        Intent intent = new Intent(prefix() + "action.SAVE", null, app, managerClass);
        intent.putExtra(EXTRA + "FILENAME", fileName());
        // The slot is set before the command starts, because the manager reads the playlist from
        // it while handling SAVE.
        ReflectionHelpers.callStaticMethod(managerClass, "set" + slot, ClassParameter.from(Playlist.class, playlist));
        return run(intent);
    }

    /** As the screens' loadPlaylist(maxAge). */
    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(prefix() + "action.LOAD", null, app, managerClass);
        intent.putExtra(EXTRA + "FILENAME", fileName());
        // Sent as a long, the type the key holds.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** Starts the job, lets the IntentService's worker finish it and returns its one answer. */
    private Intent run(Intent intent) {
        runAll(intent);
        // Exactly one answer: fails if the command gave none or more than one.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private void runAll(Intent intent) {
        answers.clear();
        // The intent is delivered to the already created service with a new start id, which queues
        // the work on its worker looper.
        controller.withIntent(intent).startCommand(0, ++startId);
        // IntentService keeps its worker looper in the private field mServiceLooper. Idling that
        // looper runs the queued handling there.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers on the main looper, so this second idle is what fills
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer's action, and the status kept in the manager's preferences. */
    private void assertAnswer(String broadcast, String status, Intent answer) {
        assertEquals(prefix() + "broadcast." + broadcast, answer.getAction());
        // The preference file name has no trailing dot, unlike prefix(). getString gives null if
        // the manager never wrote a status.
        assertEquals(status, app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null));
    }

    private Playlist playlist() {
        // One entry of each kind, ASSET, REMOTE and STREAM. The modes are set and the list
        // shuffled, so a round trip has modes and order to keep.
        Playlist playlist = new Playlist.PlaylistExpander(screen + "/playlist_1", screen + "/playlist_1")
                .expand(new String[] {"one.mp3", "http://example.com/two.mp3", "http://example.com/live"},
                        new String[] {"One", "Two", "Live"}, new String[] {"first", "second", "radio"},
                        new String[] {"ASSET", "REMOTE", "STREAM"})
                .build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        return playlist;
    }

    private static String read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        // The whole file is read into one array sized from file.length(). The loop continues
        // because a single read may return fewer bytes than asked.
        byte[] bytes = new byte[(int) file.length()];
        int n = 0;
        while (n < bytes.length) {
            n += in.read(bytes, n, bytes.length - n);
        }
        in.close();
        return new String(bytes, "UTF-8");
    }
}
