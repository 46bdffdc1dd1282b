package com.brilaRia.aghani.hazina.music;

/**
 * Fills the track-info fields from the lookup and shows dialog 2.
 */
final class Audioplayer_1586832213_576ba14486$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1586832213_576ba14486 player;

    Audioplayer_1586832213_576ba14486$17 (Audioplayer_1586832213_576ba14486 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.player.removeDialog(3);
        Audioplayer_1586832213_576ba14486.resetTrackInfoState(this.player);
        // Title and description always come from the item, never from the lookup.
        this.player.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank instead of null. The shoutcast field
        // is always blank here.
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1586832213_576ba14486.updateTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1586832213_576ba14486.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
