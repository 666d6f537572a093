/*
 * Downloads one URI per queued intent to a file or directory and reports the result through in-app
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED). onStartCommand runs on
 * the main thread for every intent and can cancel the download that onHandleIntent is running on
 * the worker thread at that moment. onHandleIntent reads the extras and calls downloadFile, which
 * holds a Wi-Fi lock around DownloadEngine.download. DownloadProgressListener turns engine
 * callbacks into progress broadcasts and hands the cancel flag back to the engine. The two threads
 * share fromUri, timestamp, cancelled and progressListener.
 */
package com.talveno.fntmace;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The URI being downloaded, or the last one handled; onStartCommand compares cancel requests
     * against it from the main thread.
     */
    private volatile String fromUri;    // only ever modified from within onHandleIntent()
    /**
     * The EXTRA_TIMESTAMP of the current request, 0 when the intent had none; onStartCommand uses
     * it to decide whether a cancel applies.
     */
    private volatile long timestamp;    // only ever modified from within onHandleIntent()

    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadFile returns
     * to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * A new listener is made for each download; onStartCommand and onDestroy set its flag so the
     * engine sees the cancel through reportProgress.
     */
    DownloadProgressListener progressListener;

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file when the download succeeds, or when the file already exists and
     * overwrite is false. Returns null for null arguments or after an IOException, which is also
     * broadcast as an error. It throws IllegalArgumentException when the target is a directory and
     * no file name can be guessed from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent forwardIntentExtras) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                toFile = new File(toFile, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // An existing file is returned without downloading and without a DOWNLOADING broadcast;
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // lock wifi
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A device that refuses the lock only logs it, and the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathResolved = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathResolved, forwardIntentExtras);
            // The listener keeps its own copy of the request intent, whose extras go into each
            // progress broadcast.
            progressListener = new DownloadProgressListener(fromUri,
                    new Intent(forwardIntentExtras));
            // Blocks until the transfer ends; progress and cancellation pass through
            // progressListener meanwhile.
            DownloadEngine.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                    progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), forwardIntentExtras);
        } finally {
            // Runs after success and after an IOException, so the lock is not left held once the
            // transfer is over.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent forwardIntentExtras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast first copies the request's extras, so receivers can match it to their
        // own request; the keys put afterwards replace any copied value with the same key.
        if (forwardIntentExtras != null)
            broadcast.putExtras(forwardIntentExtras.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent forwardIntentExtras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (forwardIntentExtras != null)
            broadcast.putExtras(forwardIntentExtras.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent forwardIntentExtras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (forwardIntentExtras != null)
            broadcast.putExtras(forwardIntentExtras.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent forwardIntentExtras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (forwardIntentExtras != null)
            broadcast.putExtras(forwardIntentExtras.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Package-private so that DownloadProgressListener can call it for each progress report.
     */
    void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent forwardIntentExtras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (forwardIntentExtras != null)
            broadcast.putExtras(forwardIntentExtras.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking both flags lets a download still running on the worker thread stop at its next
        // progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel that matched nothing in onStartCommand has no download to run.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Runs on the worker thread, one queued intent at a time, which is why fromUri and
        // timestamp are volatile.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing destination file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // The error broadcast may carry a null FROM_URI when that extra was missing.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite,
                intent);
        // The flag is checked after the transfer, so a cancel that arrives while the download runs
        // gives CANCELLED even if the file was complete.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (downloaded != null)
            broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while a
        // download is running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelForFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies when either timestamp is 0 or it is not older than the current
                // request: with a current value of 100, a cancel stamped 90 is ignored and one
                // stamped 100 or 0 applies.
                boolean canCancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running, an empty string matches nothing, and any
                // other value must equal the current fromUri.
                if (cancelForFromUri == null || (cancelForFromUri.length() > 0
                        && cancelForFromUri.equals(this.fromUri) && canCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // The cancel intent still goes to super below and reaches onHandleIntent,
                    // which returns at once for ACTION_CANCEL.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements DownloadEngine.DownloadListener {

        /**
         * Filled in by the engine through setTotalBytes and 0 until then, which affects
         * getBufferSize.
         */
        private long totalBytes;
        volatile boolean cancelled;

        private String fromUri;
        private Intent forwardIntentExtras;

        DownloadProgressListener(String fromUri, Intent forwardIntentExtras) {
            this.fromUri = fromUri;
            this.forwardIntentExtras = forwardIntentExtras;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean reportProgress(long newProgressBytes) {
            // Once cancelled, no more progress is broadcast, and the returned true tells the
            // engine about the cancel.
            if (!this.cancelled)
                broadcastProgress(fromUri, newProgressBytes, totalBytes, forwardIntentExtras);
            return cancelled;
        }

        @Override
        public int getBufferSize() {
            // For a 100 MB file (104857600 bytes), 5% is 5242880, above the 2097152 floor; for a
            // 10 MB file, 5% is 524288, so 2097152 is used.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);  // 2 MB or 5% of the file size, whichever is larger
        }
    }

    /**
     * Extra keys are built from PACKAGE_NAME alone, while actions and broadcasts carry the longer
     * MODULE_NAME_PREFIX.
     */
    private static final String PACKAGE_NAME = "com.talveno.fntmace";
    private static final String MODULE_NAME_PREFIX = PACKAGE_NAME + ".FileDownloader";
    // intent actions
    public static final String ACTION_CANCEL = MODULE_NAME_PREFIX +
            ".action.CANCEL";               // cancel download(s)
    // intent extras
    public static final String EXTRA_FROM_URI = PACKAGE_NAME +
            ".extra.FROM_URI";              // (string) file uri to download
    public static final String EXTRA_TO_PATH = PACKAGE_NAME +
            ".extra.TO_PATH";               // (string) destination path
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME +
            ".extra.ACCEPT_HEADER";         // (string) 'Accept' http header
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME +
            ".extra.UNACCEPTABLE_MIME_TYPES"; // (string array list) Unacceptable mime types
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME +
            ".extra.OVERWRITE";             // (boolean) overwrite destination file if exists
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME +
            ".extra.PROGRESS_BYTES";        // (long) bytes downloaded so far
    public static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME +
            ".extra.TOTAL_BYTES";           // (long) total number of bytes to be downloaded
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME +
            ".extra.ERROR_MESSAGE";         // (string) error message
    public static final String EXTRA_TIMESTAMP = PACKAGE_NAME +
            ".extra.TIMESTAMP";             // (long) timestamp used to prevent out of order intent delivery
    // broadcast intents
    public static final String BROADCAST_DOWNLOADING = MODULE_NAME_PREFIX +
            ".broadcast.DOWNLOADING";       // notify file download
    public static final String BROADCAST_PROGRESS = MODULE_NAME_PREFIX +
            ".broadcast.PROGRESS";          // notify download progress
    public static final String BROADCAST_DOWNLOADED = MODULE_NAME_PREFIX +
            ".broadcast.DOWNLOADED";        // notify files downloaded
    public static final String BROADCAST_ERROR = MODULE_NAME_PREFIX +
            ".broadcast.ERROR";             // notify download error
    public static final String BROADCAST_CANCELLED = MODULE_NAME_PREFIX +
            ".broadcast.CANCELLED";         // notify download cancelled
}
