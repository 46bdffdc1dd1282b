package com.brilaRia.aghani.hazina.music;

final class AudioplayerActivity$17 implements InfoListener {

    final AudioplayerActivity activity;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity audioplayer,
                           AudioItem item) {
        activity = audioplayer;
        val$item = item;
    }

    /**
     * Title and description always come from the item, not the lookup. A null TrackInfo still
     * shows dialog 2, with artist, album and year blank.
     */
    @Override
    public final void onInfo(TrackInfo TrackInfo) {
        activity.removeDialog(3);
        activity.onTrackInfoRequestDone();
        activity.trackInfoTitle = val$item.title;
        if (TrackInfo != null) {
            activity.trackInfoArtist = TrackInfo.artist;
            activity.trackInfoAlbum = TrackInfo.album;
            activity.trackInfoYear = TrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
