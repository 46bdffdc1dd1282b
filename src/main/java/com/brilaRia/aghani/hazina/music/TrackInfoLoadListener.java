package com.brilaRia.aghani.hazina.music;

final class TrackInfoLoadListener implements InfoListener {
	final Audioplayer_1586826356_57b4f61afb	player;
	final AudioItem					item;

	TrackInfoLoadListener(final Audioplayer_1586826356_57b4f61afb player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}


	@Override
	public final void onInfo(final TrackInfo info)
	{
		player.removeDialog(3);
		Audioplayer_1586826356_57b4f61afb.access$5300( player );
		player.trackInfoTitle = item.title;
		// A null info still shows the dialog with empty artist, album and year. Title and
		// description always come from the item.
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1586826356_57b4f61afb.access$5100( player );
		player.showingTrackInfo = true;
		Audioplayer_1586826356_57b4f61afb.access$5500( player );
		player.showDialog(2);
	}
}
