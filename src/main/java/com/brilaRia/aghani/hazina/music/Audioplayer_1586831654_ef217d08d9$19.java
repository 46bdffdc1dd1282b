package com.brilaRia.aghani.hazina.music;

import android.widget.Toast;

final class Audioplayer_1586831654_ef217d08d9$19 implements Runnable {

    final Audioplayer_1586831654_ef217d08d9 outer;

    Audioplayer_1586831654_ef217d08d9$19(final Audioplayer_1586831654_ef217d08d9 audioplayer_1586831654_ef217d08d) {
        outer = audioplayer_1586831654_ef217d08d;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown instead of dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
