package com.talveno.fntmace;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it with AudioCacheService
 * under that name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as the request gave them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE_NAME = "com.talveno.fntmace";
    private static final String MODULE_NAME_PREFIX = PACKAGE_NAME + ".AudioCacheLoader";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = MODULE_NAME_PREFIX + ".broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = MODULE_NAME_PREFIX + ".broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = MODULE_NAME_PREFIX + ".broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = MODULE_NAME_PREFIX + ".broadcast.ERROR";

    /**
     * Set by onDestroy, so a load still running registers nothing and answers CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = readMap(this, filename);
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
                return;
            }
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the app's private file in the stored form into a new map without listeners; throws
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            return map;
        } finally {
            in.close();
        }
    }
}
