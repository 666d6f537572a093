package com.talveno.fntmace;

/**
 * Callback when track info is loaded.
 */

final class ShoutcastStatsCallback implements TrackInfoLoader.Callback {
    final Audio466830 outer;
    final AudioItem item;

    ShoutcastStatsCallback(Audio466830 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        // The loaded info is passed straight to the outer activity; this callback keeps no state
        // of its own.
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int httpConnectionCode) {
        // Only the responses of codes -3 and -1 are kept
        if (httpConnectionCode == -3 || httpConnectionCode == -1) {
            // Any other error code leaves the previously stored HTML untouched.
            this.outer.lastBadHtml = html;
        }
    }
}
