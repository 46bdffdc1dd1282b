package com.brilaRia.aghani.hazina.music;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of any info dialog.
 */
final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
