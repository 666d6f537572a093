package com.talveno.fntmace;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name, and answers SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground on the audio_cache channel.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PACKAGE_NAME = "com.talveno.fntmace";
    private static final String MODULE_NAME_PREFIX = PACKAGE_NAME + ".AudioCacheSaver";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    private static final String BROADCAST_SAVED = MODULE_NAME_PREFIX + ".broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = MODULE_NAME_PREFIX + ".broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = MODULE_NAME_PREFIX + ".broadcast.ERROR";

    /**
     * Set by onDestroy, so a save that has not begun writing answers CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Every startForegroundService reaching this instance finds it in the foreground already,
        // until onDestroy leaves it.
        goForeground(this, R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            writeMap(this, filename, map);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Writes the map in its stored form to the app's private file, through a temporary file that
     * replaces it only once it is complete.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        String tempName = filename + ".tmp";
        boolean written = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
            out.close();
            written = true;
        } finally {
            if (!written) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failing
                }
                context.deleteFile(tempName);
            }
        }
        File file = context.getFileStreamPath(filename);
        if (!context.getFileStreamPath(tempName).renameTo(file)) {
            context.deleteFile(tempName);
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    /**
     * Puts the service in the foreground with a notification on the audio_cache channel, which is
     * created as AudioCacheService creates it.
     */
    static void goForeground(Service service, int notificationId, int titleId) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }
}
