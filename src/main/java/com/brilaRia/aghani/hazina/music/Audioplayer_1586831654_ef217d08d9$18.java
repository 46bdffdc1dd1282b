package com.brilaRia.aghani.hazina.music;

final class Audioplayer_1586831654_ef217d08d9$18 implements Runnable {

    final Audioplayer_1586831654_ef217d08d9 outer;
    final AudioItem item;

    Audioplayer_1586831654_ef217d08d9$18(final Audioplayer_1586831654_ef217d08d9 audioplayer_1586831654_ef217d08d, final AudioItem audioitem) {
        outer = audioplayer_1586831654_ef217d08d;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback without a result. Here refreshTrackInfo
        // runs before the fields are filled, so it sees the cleared state.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfo();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
