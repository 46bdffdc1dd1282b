/*
 * Checks per-screen track info dialogs. Each test opens only one of the two screen rules; the
 * other rule's after() finds no screen and does nothing. The first test maps every asset the
 * retriever opens to one metadata key. The second runs a local HTTP server that answers every
 * request with 404 and counts the requests.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info where screens differ: the tags a screen shows, and a live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class ScreenTrackInfoTest {
    /**
     * Both rules exist in every test, but only the opened one is torn down.
     */
    @Rule
    public final ScreenDriver pips = new ScreenDriver(Audioplayer_1586826355_3eef03ea99.class);
    @Rule
    public final ScreenDriver notes = new ScreenDriver(Audioplayer_1586826356_57b4f61afb.class);

    @Test
    public void theTagsOfAnAssetTrackShow() {
        // Every asset the retriever opens reads as one source, tagged here
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Every descriptor and offset gives the same key, so the tags below apply
                // whichever asset a row points at.
                return "asset";
            }
        });
        // Artist, album and year are registered under that key before the screen opens; no title
        // tag is given.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuned");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        pips.open();
        // Position 1, the list's second row.
        pips.chooseFromContextMenu(1, "Track info");

        // The track's own title (it has no title tag), its tags and its description
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pip D", text(dialog, R.id.title_text));
        assertEquals("The Bells", text(dialog, R.id.artist_text));
        assertEquals("Tuned", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("Two seconds of high D (1175 Hz)", text(dialog, R.id.description_text));
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        // Atomic because the server's handler runs on its own thread, not the test thread.
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back when the stream URI is built; backlog
        // 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.incrementAndGet();
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            notes.open();
            // The service holds the screen's own list: its third track becomes a live stream
            AudioItem stream = notes.service.getPlaylist().getItem(2);
            // The item is changed in place, so the service's list and the screen's rows see the
            // change.
            stream.type = AudioItem.TrackType.STREAM;
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // With background tasks run at once, the first request has failed before the second
            // ask.
            notes.chooseFromContextMenu(2, "Track info");
            notes.chooseFromContextMenu(2, "Track info");
            // Exactly one request: the second ask reused the earlier failure.
            assertEquals(1, asked.get());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // After the failure the dialog still shows, with its status text hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
