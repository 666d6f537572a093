package com.talveno.fntmace;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than AudioCacheService's current one:
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY (the URI) and PATH marks the item in that file's
 * map as downloaded, cached and stored at PATH, saves the map and answers SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY. It is started with
 * startForegroundService, so it runs in the foreground on the audio_cache channel.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PACKAGE_NAME = "com.talveno.fntmace";
    private static final String MODULE_NAME_PREFIX = PACKAGE_NAME + ".AudioCacheUpdater";
    private static final String ACTION_SET_DOWNLOADED = MODULE_NAME_PREFIX + ".action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
    private static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
    private static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_SAVED = MODULE_NAME_PREFIX + ".broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = MODULE_NAME_PREFIX + ".broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = MODULE_NAME_PREFIX + ".broadcast.ERROR";

    /**
     * Set by onDestroy, so an update that has not begun answers CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification, R.string.audio_cache_updating);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, key, null);
            return;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, key, null);
            return;
        }
        try {
            // The map AudioCacheService holds for the file, else the saved one, else a new one.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCachePath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            broadcast(BROADCAST_SAVED, key, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, key, null);
        }
    }

    /**
     * SAVED also carries PATH, AUTOPLAY and AUTOPLAY_INTENT from the request.
     */
    private void broadcast(String action, String key, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        if (request != null) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            broadcast.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
            broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable playIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (playIntent != null)
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
