package com.brilaRia.aghani.hazina.music;

final class TrackMetadataListener implements TrackResultLoader.ResultListener {
	final Audioplayer_1586826356_57b4f61afb	player;
	final AudioItem						item;

	TrackMetadataListener(final Audioplayer_1586826356_57b4f61afb player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}


	@Override
	public final void onResult(final TrackResult result)
	{
  	    Audioplayer_1586826356_57b4f61afb.access$3300( player, item, result );
	}


	@Override
	public final void onError(final String html, final int loadResult)
	{
		// Only load results -3 and -1 store the html in lastErrorHtml. Other codes keep the
		// previous value.
		if (loadResult == -3 || loadResult == -1)
			player.lastErrorHtml = html;
	}
}
