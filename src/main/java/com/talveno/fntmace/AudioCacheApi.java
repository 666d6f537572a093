package com.talveno.fntmace;

/**
 * The audio cache as AudioCacheService offers it to its clients.
 */
public interface AudioCacheApi {

    /**
     * Told about every change of a cache item, with the item's URI and its state after the change.
     * It may be called from any thread.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState status);
    }
}
