package com.talveno.fntmace;

/**
 * How an AudioItem is played: ASSET from the app's assets, FILE a remote file that may be cached,
 * STREAM a live stream.
 */
public enum PlayerType {
    ASSET,
    FILE,
    STREAM;

    public boolean isStream() {
        return this == STREAM;
    }

    /**
     * Maps a value of the track_types array. "asset" and "file" name their own types; "stream",
     * "playlist" (a link that expands to streams) and any other value give STREAM.
     */
    public static PlayerType fromType(String type) {
        if ("asset".equalsIgnoreCase(type)) {
            return ASSET;
        }
        if ("file".equalsIgnoreCase(type)) {
            return FILE;
        }
        return STREAM;
    }
}
