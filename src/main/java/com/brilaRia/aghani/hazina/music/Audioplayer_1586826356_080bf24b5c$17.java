package com.brilaRia.aghani.hazina.music;

final class Audioplayer_1586826356_080bf24b5c$17 implements InfoListener {
	final /* synthetic */ Audioplayer_1586826356_080bf24b5c this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1586826356_080bf24b5c$17(Audioplayer_1586826356_080bf24b5c this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
		// item.
		this.this$0.removeDialog(3);
		Audioplayer_1586826356_080bf24b5c.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both branches.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audioplayer_1586826356_080bf24b5c.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audioplayer_1586826356_080bf24b5c.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
