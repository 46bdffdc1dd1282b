package com.brilaRia.aghani.hazina.music;

/**
 * Fills the same track info fields as TrackInfoLoadListener without fetched info. Only the title
 * and description are taken from the item.
 */
final class TrackInfoRunnable implements Runnable {
	final Audioplayer_1586826356_57b4f61afb player;
	final AudioItem item;


	TrackInfoRunnable(final Audioplayer_1586826356_57b4f61afb player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}


	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1586826356_57b4f61afb.access$5300( player );
		Audioplayer_1586826356_57b4f61afb.access$5500( player );
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1586826356_57b4f61afb.access$5100( player );
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
