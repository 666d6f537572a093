package com.talveno.fntmace;

/**
 * Callback when track info is loaded.
 */

final class ShoutcastStatsCallback implements TrackInfoLoader.Callback {
    final Audio466830 activity;
    final AudioItem item;

    ShoutcastStatsCallback(Audio466830 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        // The loaded info is passed straight to the outer activity; this callback keeps no state
        // of its own.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String streamUrl, int httpConnectionCode) {
        // Only the responses of codes -3 and -1 are kept
        if (httpConnectionCode == -3 || httpConnectionCode == -1) {
            // Any other error code leaves the previously stored URL untouched.
            this.activity.lastBadStatsUrl = streamUrl;
        }
    }
}
