package com.brilaRia.aghani.hazina.music;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity activity;

	AudioplayerActivity$19(AudioplayerActivity activity) {
		this.activity= activity;
	}

	/**
	 * Closes dialog 3 and reports through a toast that no track info was found.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
