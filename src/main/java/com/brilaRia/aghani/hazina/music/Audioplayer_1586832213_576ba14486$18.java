package com.brilaRia.aghani.hazina.music;

/**
 * Shows the track-info dialog from the item alone, with no lookup data.
 */
final class Audioplayer_1586832213_576ba14486$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1586832213_576ba14486 player;

    Audioplayer_1586832213_576ba14486$18 (Audioplayer_1586832213_576ba14486 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1586832213_576ba14486.resetTrackInfoState(this.player);
        Audioplayer_1586832213_576ba14486.prepareTrackInfoDialog(this.player);
        this.player.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track are not shown.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1586832213_576ba14486.updateTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
