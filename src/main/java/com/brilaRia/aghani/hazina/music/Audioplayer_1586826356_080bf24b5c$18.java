package com.brilaRia.aghani.hazina.music;

final class Audioplayer_1586826356_080bf24b5c$18 implements Runnable {
	final /* synthetic */ Audioplayer_1586826356_080bf24b5c this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1586826356_080bf24b5c$18(Audioplayer_1586826356_080bf24b5c this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Used when there is no track info. Only title and description come from the item, and the
		// other fields are cleared so values from an earlier track are not shown.
		this.this$0.removeDialog(3);
		Audioplayer_1586826356_080bf24b5c.access$5300(this.this$0);
		Audioplayer_1586826356_080bf24b5c.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audioplayer_1586826356_080bf24b5c.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
