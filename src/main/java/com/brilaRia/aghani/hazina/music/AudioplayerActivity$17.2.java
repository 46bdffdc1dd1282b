package com.brilaRia.aghani.hazina.music;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
		this.activity= activity;
		this.item= item;
	}

	/**
	 * Title and description always come from item. Artist, album and year come from trackInfo, or
	 * are blank when it is null. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		activity.trackInfoTitle= item.title;
		if (trackInfo!=null) {
			activity.trackInfoArtist= trackInfo.artist;
			activity.trackInfoAlbum= trackInfo.album;
			activity.trackInfoYear= trackInfo.year;
		}
		else {
			activity.trackInfoArtist= "";
			activity.trackInfoAlbum= "";
			activity.trackInfoYear= "";				
		}
		activity.trackInfoShoutcast= "";
		activity.trackInfoDescription= item.description;
		AudioplayerActivity.access$5100(activity);
		activity.showingTrackInfo= true;
		AudioplayerActivity.access$5500(activity);
		activity.showDialog(2);	
	}
}
