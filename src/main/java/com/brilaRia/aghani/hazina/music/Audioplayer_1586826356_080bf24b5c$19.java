package com.brilaRia.aghani.hazina.music;

import android.widget.Toast;

final class Audioplayer_1586826356_080bf24b5c$19 implements Runnable {
	final /* synthetic */ Audioplayer_1586826356_080bf24b5c this$0;

	Audioplayer_1586826356_080bf24b5c$19(Audioplayer_1586826356_080bf24b5c this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast in place of the track-info dialog. No
		// trackInfo field is changed.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
