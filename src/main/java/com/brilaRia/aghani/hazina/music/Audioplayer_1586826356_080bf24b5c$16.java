package com.brilaRia.aghani.hazina.music;

final class Audioplayer_1586826356_080bf24b5c$16 implements TrackLookup.ResultListener {
	final /* synthetic */ Audioplayer_1586826356_080bf24b5c this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1586826356_080bf24b5c$16(Audioplayer_1586826356_080bf24b5c this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1586826356_080bf24b5c.access$3300(this.this$0, this.val$item, trackResult);
	}
}
