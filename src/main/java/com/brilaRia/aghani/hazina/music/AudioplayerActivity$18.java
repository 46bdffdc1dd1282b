package com.brilaRia.aghani.hazina.music;

/**
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * shoutcast left blank.
 */
final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem item) {
        activity = audioplayer;
        val$item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.onTrackInfoRequestDone();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
