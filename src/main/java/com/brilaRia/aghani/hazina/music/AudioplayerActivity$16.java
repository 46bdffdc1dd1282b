package com.brilaRia.aghani.hazina.music;

/**
 * Listener for a track lookup that is tied to one item, captured at construction.
 */
final class AudioplayerActivity$16 implements HttpService.ResultListener {

    final AudioplayerActivity activity;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem item) {
        activity = audioplayer;
        val$item = item;
    }

    /**
     * Passes the captured item along so the handler knows which item the result belongs to.
     */
    @Override
    public final void onResult(TrackResult TrackResult) {
        AudioplayerActivity.handleTrackResult(activity, val$item, TrackResult);
    }

    /**
     * Codes other than -3 and -1 are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        // Keep the response text for these error codes
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
