/*
 * Calls SetRingtoneService.onHandleIntent directly on the test thread. The service answers with a
 * local broadcast, which a receiver registered with the screens' filter collects. setAs builds a
 * request, handles it, idles the main looper so the broadcast arrives, and asserts exactly one
 * answer. The test then reads the system setting and the media row it points at.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the action and extra names; the receiver strips it, leaving for example
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.brilaRia.aghani.hazina.music.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final List<String> answers = new ArrayList<String>();

    /** With the screens' filter. */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An answer that carries the default category still matches, as it does for the screens.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** As the screens' setRingtoneForItem: the track, its playlist's folder and the type. */
    private String setAs(String file, int type) {
        // Cleared, so each call counts only its own answer.
        answers.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Tone A", null, AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audioplayer_1586832213_576ba14486/playlist_0");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, not on the worker thread, so the work is
        // done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts over through the main looper, so nothing reaches
        // the receiver before this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // One answer per request: neither silence nor both actions.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void copiesTheTrackToItsFolderAndSetsItAsTheSoundOfItsType() {
        assertEquals("RINGTONE_SET", setAs("tone_a.wav", RingtoneManager.TYPE_ALARM));
        // The alarm setting holds the content URI of the copy's media row.
        Uri uri = Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        // The DATA column gives the copy's file path.
        Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File copy = new File(row.getString(0));
        row.close();
        // For TYPE_ALARM the copy lands in a folder named Alarms.
        assertEquals("Alarms", copy.getParentFile().getName());
        assertEquals(16044, copy.length());

        // A track that cannot be found gives ERROR, and the ringtone setting stays unset.
        assertEquals("ERROR", setAs("missing.wav", RingtoneManager.TYPE_RINGTONE));
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }
}
