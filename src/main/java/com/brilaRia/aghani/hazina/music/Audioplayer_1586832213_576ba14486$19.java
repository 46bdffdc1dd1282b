package com.brilaRia.aghani.hazina.music;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that no track info could be fetched.
 */
final class Audioplayer_1586832213_576ba14486$19 implements Runnable {
    final Audioplayer_1586832213_576ba14486 player;

    Audioplayer_1586832213_576ba14486$19 (Audioplayer_1586832213_576ba14486 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
