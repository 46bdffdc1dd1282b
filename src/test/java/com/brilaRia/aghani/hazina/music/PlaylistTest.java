/*
 * Tests Playlist and AudioItem on their own, without a screen. Covered are stepping with the
 * repeat and shuffle modes, writing and reading a playlist file, expanding FEED entries from a
 * local HTTP server, cancelling an expansion, and parceling an item. withArrays fakes resources so
 * that string-array ids are plain indices into given arrays. tracks builds REMOTE-only lists, and
 * serve starts a JDK HttpServer on a free loopback port, which stopServer shuts after each test.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * An RSS channel with two items. Each item's title, description and enclosure url are what the
     * episode checks in expandingReplacesAFeedByItsEpisodes read.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://example.com/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Set only by serve, so it stays null in tests that start no server.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // 0 means the server stops without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    /** A context whose string array with id i is arrays[i]. */
    private static Context withArrays(final String[]... arrays) {
        // Each getResources call builds a new Resources that shares the application's assets,
        // metrics and configuration. Only getStringArray is overridden, so id 0 gives the first
        // array, id 1 the second, and so on.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return arrays[id];
                    }
                };
            }
        };
    }

    /**
     * All REMOTE with numbered titles. The descriptions array is left full of nulls.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://example.com/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistExpander("screen/playlist_1", "screen/playlist_1")
                .expand(files, titles, new String[count], types).build();
    }

    /** Serves body with the given code at /feed and returns its URL. */
    private String serve(final int code, final Runnable whileServing) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The runnable runs inside the request, before any bytes are sent, so a test can
                // act while an expansion waits on the server.
                if (whileServing != null) {
                    whileServing.run();
                }
                byte[] body = FEED.getBytes("UTF-8");
                // The same feed body is sent whatever the code, so a 404 still carries a readable
                // body.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    @Test
    public void advanceFollowsTheRepeatModeAndPreviousGoesBack() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "screen/playlist_1";
        Context context = withArrays(new String[] {"a.mp3", "http://example.com/b.mp3", "http://example.com/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "REMOTE", "STREAM"});
        // Ids 0 to 3 pick the files, titles, descriptions and types arrays. The folder comes out
        // equal to the id.
        Playlist playlist = builder.fromResources(context, 0, 1, 2, 3).build();
        assertEquals("screen/playlist_1", playlist.folder);
        assertEquals(0, playlist.getCurrentIndex());

        // previous on the first track stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        // With the default repeat mode, advancing past the last track gives -1, meaning no current
        // track. previous from -1 returns to the last track, 2.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a manual advance on the same track.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to 0, and previous from 0 wraps back to 2.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledRoundPlaysEveryTrackOnce() {
        Playlist playlist = tracks(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Six advances from the start visit six different indices, none of them -1. The seventh
        // position is -1, because the round is over and the repeat mode is left at its default.
        for (int i = 0; i < 6; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        }
        assertEquals(6, played.size());
        assertFalse(played.contains(-1));
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistReadsBackIdenticalAndAMissingFileIsNotFound() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = tracks(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        // Modes, state and position are all changed before writing, so the read-back check covers
        // more than the track list.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist);
        writer.write(context, "screen_playlist.json");

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.open(context, "screen_playlist.json");
        // The timestamp written by the writer is read back unchanged by open.
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist read = reader.readPlaylist(context);
        assertTrue(read.isIdentical(playlist));
        // isIdentical checks content; hasSameOrder also checks the shuffled play order.
        assertTrue(read.hasSameOrder(playlist));

        // open on a file that does not exist throws FileNotFoundException.
        try {
            new Playlist.PlaylistFile().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandingReplacesAFeedByItsEpisodes() throws IOException {
        String feed = serve(200, null);
        Playlist playlist = new Playlist.PlaylistExpander("screen/playlist_1", "screen/playlist_1")
                .expand(new String[] {"a.mp3", feed}, new String[] {"A", "Show"}, new String[] {"", ""},
                        new String[] {"ASSET", "FEED"})
                .build();

        // The FEED entry is replaced by its two episodes after the asset entry: 1 + 2 = 3 items.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem episode = playlist.getItem(2);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertEquals("http://example.com/2.mp3", episode.uri);
        assertTrue(episode.isDownloadable());
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() throws IOException {
        String feed = serve(404, null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen/playlist_1", "screen/playlist_1");

        assertNull(expander.expand(new String[] {feed}, new String[] {"Show"}, new String[] {""},
                new String[] {"FEED"}).build());
        // A failed read gives a null build but does not count as cancelled, which tells it apart
        // from aCancelDuringTheExpansionDiscardsIt.
        assertFalse(expander.isCancelled());
    }

    @Test
    public void aCancelDuringTheExpansionDiscardsIt() throws IOException {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen/playlist_1", "screen/playlist_1");
        // cancel is called while the request is being served, so the expansion is cancelled
        // mid-fetch. build then gives null, and isCancelled is true.
        String feed = serve(200, new Runnable() {
            @Override
            public void run() {
                expander.cancel();
            }
        });

        assertNull(expander.expand(new String[] {feed}, new String[] {"Show"}, new String[] {""},
                new String[] {"FEED"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void aListIsExpandableWhenAnyEntryIsAFeed() {
        String[] files = {"a.mp3", "http://example.com/feed.xml"};
        // Id 0 holds the types and id 1 the files. Only a FEED type makes the list expandable;
        // ASSET and STREAM alone do not.
        assertTrue(Playlist.isExpandable(withArrays(new String[] {"ASSET", "FEED"}, files), 0, 1));
        assertFalse(Playlist.isExpandable(withArrays(new String[] {"ASSET", "STREAM"}, files), 0, 1));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = tracks(1).getItem(0);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 before createFromParcel reads what was written.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy matches the original and keeps its artist, but does not match an empty item.
        assertTrue(copy.matches(item));
        assertEquals("Artist", copy.artist);
        assertFalse(copy.matches(AudioItem.empty()));
        parcel.recycle();
    }
}
