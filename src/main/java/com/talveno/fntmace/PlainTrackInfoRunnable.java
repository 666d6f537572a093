package com.talveno.fntmace;

/**
 * Shows the track info dialog without looked-up track details.
 */

final class PlainTrackInfoRunnable implements Runnable {
    final Audio466830 outer;
    final AudioItem item;

    PlainTrackInfoRunnable(Audio466830 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the details callback, but every looked-up field is blanked because no
        // details exist.
        this.outer.removeDialog(3);
        this.outer.createTrackInfoDialog();
        this.outer.removeTrackInfoTimeout();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfoLinks();
        this.outer.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown, matching the order used when details
        // are found.
        this.outer.showDialog(2);
    }
}
