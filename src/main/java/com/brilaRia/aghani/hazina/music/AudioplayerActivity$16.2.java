package com.brilaRia.aghani.hazina.music;

final class AudioplayerActivity$16 implements Downloader.ResultListener {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
		this.activity= activity;
		this.item= item;
	}

	@Override
	public final void onResult(TrackResult trackResult) {					
		AudioplayerActivity.access$3300(activity, item, trackResult);
	}

	/**
	 * Only status -3 or -1 stores the html; other codes leave lastBadHtml as it was.
	 */
	@Override
	public final void onError(String html, int status) {
		// keep the response for these error codes
		if (status==-3 || status==-1)
			activity.lastBadHtml= html;
	}
}
