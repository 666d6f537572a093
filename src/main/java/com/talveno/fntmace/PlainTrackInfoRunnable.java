/*
 * Fills the activity's track-info fields from the item alone, with empty artist, album, year and
 * stream fields, then removes dialog 3 and shows dialog 2.
 */
package com.talveno.fntmace;

/**
 * Shows the track info dialog without looked-up track details.
 */

final class PlainTrackInfoRunnable implements Runnable {
    final Audio466830 activity;
    final AudioItem item;

    PlainTrackInfoRunnable(Audio466830 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDialog();
        this.activity.clearTrackInfoFetch();
        this.activity.trackInfoTitle = this.item.title;
        // Fields with no looked-up value get empty strings, not null.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showTrackInfoLinks();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
