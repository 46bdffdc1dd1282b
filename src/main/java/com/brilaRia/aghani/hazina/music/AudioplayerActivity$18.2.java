package com.brilaRia.aghani.hazina.music;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
		this.activity= activity;
		this.item= item;
	}

	/**
	 * Follows the null-trackInfo path of AudioplayerActivity$17, except that access$5500 runs
	 * before the fields are filled rather than last.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		AudioplayerActivity.access$5500(activity);
		activity.trackInfoTitle= item.title;
		activity.trackInfoArtist= "";
		activity.trackInfoAlbum= "";
		activity.trackInfoYear= "";				
		activity.trackInfoShoutcast= "";
		activity.trackInfoDescription= item.description;
		AudioplayerActivity.access$5100(activity);
		activity.showingTrackInfo= true;
		activity.showDialog(2);	
	}
}
