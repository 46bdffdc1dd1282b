package com.brilaRia.aghani.hazina.music;

final class Audioplayer_1586831654_ef217d08d9$17 implements TrackInfoCallback {

    final Audioplayer_1586831654_ef217d08d9 outer;
    final AudioItem item;

    Audioplayer_1586831654_ef217d08d9$17(final Audioplayer_1586831654_ef217d08d9 audioplayer_1586831654_ef217d08d, final AudioItem audioitem) {
        outer = audioplayer_1586831654_ef217d08d;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Dialog 3 is removed and the fields are cleared first, so nothing from an earlier track
        // is left when dialog 2 opens.
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        if(result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
