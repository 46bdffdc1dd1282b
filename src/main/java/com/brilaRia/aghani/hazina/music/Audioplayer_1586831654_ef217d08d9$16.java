package com.brilaRia.aghani.hazina.music;

final class Audioplayer_1586831654_ef217d08d9$16 implements HtmlMetadataTask.LookupListener {

    final Audioplayer_1586831654_ef217d08d9 outer;
    final AudioItem item;

    Audioplayer_1586831654_ef217d08d9$16(final Audioplayer_1586831654_ef217d08d9 audioplayer_1586831654_ef217d08d, final AudioItem audioitem) {
        outer = audioplayer_1586831654_ef217d08d;
        item = audioitem;
    }

    @Override
    public final void onLookupStatus(final String lastUrl, final int callbackId) {
        // Only callback ids -3 and -1 record the URL in lastBadHtml. Other ids are ignored.
        if (callbackId == -3 || callbackId == -1) {
            outer.lastBadHtml = lastUrl;
        }
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
      // Uses the item captured at construction, not whatever is current when the metadata arrives.
      outer.loadTrackInfo(item, metadata);
    }
}
