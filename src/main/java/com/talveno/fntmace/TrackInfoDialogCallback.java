/*
 * Fills the activity's track-info fields once track details arrive, taking artist, album and year
 * from the details, then removes dialog 3 and shows dialog 2.
 */
package com.talveno.fntmace;

/**
 * Shows the track info dialog once the track details have been looked up.
 */

final class TrackInfoDialogCallback implements TrackDetailsCallback {
    final Audio466830 activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audio466830 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // A null result falls back to empty strings, which gives the same dialog as the plain
        // runnable.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showTrackInfoLinks();
        this.activity.showingTrackInfo = true;
        // Here the pending fetch is cleared only after the fields are filled, just before the
        // dialog is shown.
        this.activity.clearTrackInfoFetch();
        this.activity.showDialog(2);
    }
}
