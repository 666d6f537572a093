package com.talveno.fntmace;

/**
 * Shows the track info dialog once the track details have been looked up.
 */

final class TrackInfoDialogCallback implements TrackDetailsCallback {
    final Audio466830 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio466830 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this.outer.removeDialog(3);
        this.outer.createTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfoLinks();
        this.outer.showingTrackInfo = true;
        // The timeout is cleared before showing, so it cannot fire over an already shown dialog.
        this.outer.removeTrackInfoTimeout();
        this.outer.showDialog(2);
    }
}
