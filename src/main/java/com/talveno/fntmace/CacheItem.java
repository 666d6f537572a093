package com.talveno.fntmace;

/**
 * One entry of the audio cache map: what is known about the download and playback of one URI.
 * AudioCacheMap hands out copies, so an item read from the map does not change under the reader.
 */
public class CacheItem {

    /**
     * The download and playback states an item goes through.
     */
    public enum CacheItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True while the downloaded file is kept in the cache (setCached and setPinned set it).
     */
    public boolean pinned;
    /**
     * The name of the downloaded file in the audio cache folder, or its absolute path when it lies
     * elsewhere; null when no file was assigned.
     */
    public String fileName;
    public CacheItemState state = CacheItemState.NONE;
    /**
     * The playback progress stored by setProgress.
     */
    public int progress;

    /**
     * A new item that is not pinned, has no file and is in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
