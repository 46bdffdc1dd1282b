/*
 * Handles one request at a time on the IntentService worker thread. It opens the track from the
 * app's assets or from its URL, inserts a MediaStore audio row flagged for the chosen sound type,
 * streams the bytes into that row, and then points the system default for that type at the new
 * row. An IOException at any step skips the rest and leaves the answer at ERROR. The local
 * broadcast is sent after both a success and a caught failure.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder through the MediaStore and makes it the default sound
 * of that RingtoneManager type. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brilaRia.aghani.hazina.music.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, unknown ones included, goes to the Ringtones
        // folder. The flags and the default set below still use the raw type.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the track's uri names the file: "music/song.mp3" gives
        // "song.mp3". Its extension decides the MIME type guessed below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Only becomes RINGTONE_SET after the copy and the default change both finished.
        String answer = "ERROR";
        try {
            // Asset tracks are opened under the optional folder, so folder "tones" with uri
            // "a.mp3" opens "tones/a.mp3". Other tracks are read through whatever URL scheme
            // item.uri names.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // guessContentTypeFromName returns null when it does not know the extension.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // From Android 10 the MediaStore places the file in the folder; before, the app names its path
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
                }
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row gives the copy nothing to write into. The throw sends control to the
                // catch, with both finally blocks closing what was opened.
                if (uri == null) {
                    throw new IOException("The MediaStore did not take " + name);
                }
                // The inner finally closes the row's stream even when a write fails. The outer one
                // then closes the source.
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                // The default is switched only after every byte is in the new row.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                answer = "RINGTONE_SET";
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Receivers tell the outcome by action alone: PREFIX plus RINGTONE_SET or ERROR, with no
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer));
    }
}
