package com.talveno.fntmace;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year from a track's tags; a tag the file lacks stays null.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the retriever's data source; null when it has none of the three.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (details.artist == null && details.album == null && details.year == null) {
            return null;
        }
        return details;
    }
}
