package com.brilaRia.aghani.hazina.music;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that the track info could not be fetched.
 */
final class UnableToastRunnable implements Runnable {
	final Audioplayer_1586826356_57b4f61afb	player;

	UnableToastRunnable(final Audioplayer_1586826356_57b4f61afb player)
	{
		this.player = player;
	}


	@Override
	public final void run() 
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
