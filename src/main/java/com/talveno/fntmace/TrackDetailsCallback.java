package com.talveno.fntmace;

/**
 * Called on the main thread when a metadata task is done; trackDetails is null when the file has
 * no artist, album or year, or could not be read.
 */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
