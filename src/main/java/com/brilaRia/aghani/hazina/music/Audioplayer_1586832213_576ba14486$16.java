package com.brilaRia.aghani.hazina.music;

/**
 * Holds the player and item so the lookup result can be shown for that item.
 */
final class Audioplayer_1586832213_576ba14486$16 implements StreamMetadataLookup.LookupListener {
    final AudioItem item;
    final Audioplayer_1586832213_576ba14486 player;

    Audioplayer_1586832213_576ba14486$16 (Audioplayer_1586832213_576ba14486 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audioplayer_1586832213_576ba14486.showTrackInfo(this.player, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.player.lastBadHtml = html;
        }
    }
}
