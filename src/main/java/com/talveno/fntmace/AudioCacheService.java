/*
 * Keeps a map from remote audio URIs to locally cached files and coordinates the helper services
 * that download, save, load and update it. Requests arrive through onStartCommand actions or the
 * public AudioCacheApi methods. Work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater through startService, and their results come back as local broadcasts caught
 * by the four inner receivers registered in onCreate. Those receivers update the active
 * AudioCacheMap, the pending-download set and the active-download counter, then re-broadcast
 * outcomes under AudioCache actions. A static registry keyed by cache filename holds maps beyond
 * one service instance, and saving is driven by comparing lastChangeTime with lastSaveTime.
 */
package com.talveno.fntmace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs in the foreground only while activeDownloads is above zero; otherwise it is an ordinary
 * started or bound service whose commands all return START_NOT_STICKY.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Every broadcast this service sends or receives goes through this in-process
     * LocalBroadcastManager, so nothing leaves the app.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update edits the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to FileDownloader whose outcome has not yet arrived; set back to null when it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download call that gets past the pending check and decremented by
     * finishDownload; the service stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    /**
     * Milliseconds since the epoch; hasUnsavedChanges is true while lastChangeTime is later than
     * this value.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in progress, copied into lastSaveTime when that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Set by the status listener and by completed loads, so any change to the map marks it as
     * needing a save.
     */
    private long lastChangeTime;
    /**
     * Name of the file being saved, or "" when no save is running; startSaver refuses to start a
     * second save of the same name.
     */
    private String savingFile;
    /**
     * Name of the file being loaded, or "" when none; loadFile refuses to restart a load of the
     * same name and the loader receiver clears it on each outcome.
     */
    private String loadingFile;
    /**
     * Cache filename whose map is held in cache; "" until setCurrentFile runs, and used as the
     * fallback filename for save and load commands.
     */
    String currentFile = "";
    /**
     * When this holds a name at the end of a save, the saver receiver starts that load and clears
     * it.
     */
    private String pendingLoadFile = "";
    /**
     * Optional second listener; when null only the STATUS_CHANGE broadcast is sent.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Attached to every map this service creates or adopts, turning the map's delete results into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String cachePath, boolean result) {
            if (result) {
                AudioCacheService.this.notifyDeleted(uri, cachePath);
            } else {
                AudioCacheService.this.notifyError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
            }

        }
    };
    /**
     * The active map; replaced by setCurrentFile and mergeAndDelete and set to null in onDestroy,
     * which is why the public accessors check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(this.deleteListener);
    /**
     * Static registry from cache filename to map, created lazily as a ConcurrentHashMap and shared
     * by every instance of this service in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each state change stamps lastChangeTime, so hasUnsavedChanges turns true, then broadcasts
     * STATUS_CHANGE with the state's enum name and the URI before calling any external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.STATUS", status.name()).putExtra("com.talveno.fntmace.extra.FILE", uri));
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(uri, status);
            }

        }
    };

    /**
     * Clients binding in-process receive a LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The string "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the "audio_cache" channel id used by the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so progress updates make no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // No badge, light or vibration, so repeated progress notifications stay unobtrusive.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // the shared empty map is never used as this service's own cache
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.deleteListener);
        }

        // Attaching the listener here means every state change made through the map updates
        // lastChangeTime and reaches broadcast listeners.
        this.cache.statusListener = this.statusListener;
        // The null checks register each receiver at most once, even if onCreate runs again before
        // onDestroy has cleared it.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.fntmace.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talveno.fntmace.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talveno.fntmace.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talveno.fntmace.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntmace.FileDownloader.broadcast.ERROR");
            // An intent that carries categories matches a filter only if the filter lists each of
            // them, so DEFAULT is needed for broadcasts sent with that category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.fntmace.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talveno.fntmace.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntmace.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // "" marks that no save is in flight, so the first startSaver call for any name
                // can proceed.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.fntmace.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talveno.fntmace.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talveno.fntmace.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntmace.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise, no load is in flight yet.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.fntmace.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talveno.fntmace.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talveno.fntmace.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Dispatches on the intent action; unknown actions do nothing, and every path returns
     * START_NOT_STICKY, so a killed process does not restart the service for these commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String receivedFile;
        if (action.equals("com.talveno.fntmace.AudioCache.action.START")) {
            // START needs no further work
        } else if (action.equals("com.talveno.fntmace.AudioCache.action.SAVE_CACHE")) {
            receivedFile = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty the empty
            // value reaches startSaver, which ignores it.
            if ((receivedFile == null || receivedFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                receivedFile = this.currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save, e.g. lastChangeTime 5000 against lastSaveTime 4000 saves, 4000
            // against 4000 does not.
            if (!intent.getBooleanExtra("com.talveno.fntmace.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveFile(receivedFile);
            }
        } else if (action.equals("com.talveno.fntmace.AudioCache.action.LOAD_CACHE")) {
            receivedFile = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
            if ((receivedFile == null || receivedFile.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                receivedFile = this.currentFile;
            }

            // loadFile ignores an empty name and a name that is already loading.
            this.loadFile(receivedFile);
        } else {
            // SET_ITEM is accepted but causes no work here.
            if (action.equals("com.talveno.fntmace.AudioCache.action.SET_ITEM")) {
                // START_NOT_STICKY: the service is not recreated for this command if the
                // process is killed.
                return START_NOT_STICKY;
            }

            if (action.equals("com.talveno.fntmace.AudioCache.action.DOWNLOAD")) {
                receivedFile = intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI");
                // The three extras choose overwrite, autoplay after download, and the
                // PendingIntent fired to start playback.
                this.download(receivedFile, intent.getBooleanExtra("com.talveno.fntmace.extra.OVERWRITE", false), intent.getBooleanExtra("com.talveno.fntmace.extra.AUTOPLAY", false), intent.getParcelableExtra("com.talveno.fntmace.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.talveno.fntmace.AudioCache.action.DELETE")) {
                this.deleteCachedFile(intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Plain download: keep an existing cached copy, no autoplay, no play intent.
     */
    public boolean downloadFile(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true at once for a URI already pending, without touching the counter. Otherwise
     * every path below either hands the URI to FileDownloader and records it as pending, or calls
     * finishDownload to undo the increment. For example, two downloads started together leave
     * activeDownloads at 2; the first completion drops it to 1 and the notification stays, the
     * second drops it to 0, saves if needed and leaves the foreground.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (this.isPending(fromUri)) {
            return true;
        } else {
            // The builder is shared, so the file name shown by an earlier progress update is
            // cleared before the notification is rebuilt.
            NotificationCompat.Builder builder = this.getNotificationBuilder().setContentText("");
            Notification notification = builder.build();
            ++this.activeDownloads;
            // Uses the same notification id as the progress updates, so those updates replace this
            // notification instead of adding another.
            this.startForeground(R.id.audio_download_notification, notification);
            if (this.cache != null && fromUri != null && fromUri.length() > 0) {
                String cachePath;
                // Unless overwrite is set, an entry marked cached whose file still exists is
                // reported as ALREADY_IN_CACHE with state READY and no network use; if the file
                // has vanished the code goes on to download it again.
                if (!overwrite && this.cache.isCached(fromUri)) {
                    cachePath = this.cache.getCachePath(fromUri);
                    File file = new File(cachePath);
                    if (file.exists()) {
                        this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FROM_URI", fromUri).putExtra("com.talveno.fntmace.extra.TO_PATH", cachePath));
                        this.finishDownload();
                        return true;
                    }
                }

                // Without a network connection nothing is queued and the method falls through to
                // finishDownload and returns false.
                if (ConnectivityUtil.isAvailable()) {
                    // QUEUED goes through the map, so the status listener marks the cache changed
                    // and broadcasts it.
                    this.cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                    File audioDir = new File(this.cache.getDirectory());
                    // The result of mkdirs is ignored; it simply does nothing when the directory
                    // already exists.
                    audioDir.mkdirs();
                    // The new path is stored in the map before the downloader starts, so the
                    // TO_PATH it receives is the one read back from the map.
                    cachePath = this.cache.createCachePath(fromUri);
                    this.cache.setCachePath(fromUri, cachePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.talveno.fntmace.extra.FROM_URI", fromUri);
                    intent.putExtra("com.talveno.fntmace.extra.TO_PATH", this.cache.getCachePath(fromUri));
                    intent.putExtra("com.talveno.fntmace.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.talveno.fntmace.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache filename so FileDownloaderReceiver
                    // can tell whether the result belongs to the active map or must go to the
                    // updater service.
                    intent.putExtra("com.talveno.fntmace.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    intent.putExtra("com.talveno.fntmace.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.talveno.fntmace.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    intent.putExtra("com.talveno.fntmace.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.talveno.fntmace.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    this.startService(intent);
                    // Recorded after startService, so a repeat call for the same URI now returns
                    // early through isPending.
                    this.trackDownload(fromUri);
                    return true;
                }
            }
            // Reached for a null cache, an empty URI or no connection, balancing the earlier
            // increment of activeDownloads.
            this.finishDownload();
            return false;
        }
    }

    /**
     * These accessors fall back to false, "" or CacheItem.empty() once onDestroy has set cache to
     * null.
     */
    public boolean isTracked(String fromUri) {
        return this.cache != null ? this.cache.isTracked(fromUri) : false;
    }

    public boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    public String getCachePath(String fromUri) {
        return this.cache != null ? this.cache.getCachePath(fromUri) : "";
    }

    public CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Returns false unless there is a map, a non-empty URI, a network connection and a cached
     * entry; otherwise returns true, including when the stored path is empty and nothing is done.
     * An existing file is removed by FileDeleteTask, whose callback clears the cached flag, resets
     * the state to READY and broadcasts DELETED, or broadcasts ERROR with the path on failure.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtil.isAvailable() && this.cache.isCached(fromUri)) {
            final String filePath = this.cache.getCachePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                AudioCacheService.this.cache.setCached(fromUri, false);
                                AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                                AudioCacheService.this.notifyDeleted(fromUri, filePath);
                            } else {
                                AudioCacheService.this.notifyError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }

                        }
                    })).execute(filePath);
                } else {
                    // The file is already gone, so only the entry is reset; no DELETED broadcast
                    // is sent on this path.
                    this.cache.setCached(fromUri, false);
                    this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                }

                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Pinning is stored as the entry's cached flag.
     */
    public void setPinned(String fromUri, boolean flag) {
        if (this.cache != null) {
            this.cache.setCached(fromUri, flag);
        }

    }

    public void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }

    }

    public void setItemState(String fromUri, CacheItem.CacheItemState state) {
        if (this.cache != null) {
            this.cache.setState(fromUri, state);
        }

    }

    /**
     * Receivers are unregistered first so no late result acts on a service being torn down.
     * saveIfChanged must run while cache is still set, since startSaver needs the map. The
     * listeners are then detached because the map may stay in the static registry and must not
     * call back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * False for a null URI and for an empty set, which is stored as null.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null ? this.pendingDownloads.contains(fromUri) : false;
    }

    private void trackDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            // Created lazily, so an idle service holds no set at all.
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Dropping the set once it is empty keeps the null-means-empty rule that isPending relies on.
     */
    private void removePending(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }

    }

    // leaves the foreground state once the last running download is over
    private void finishDownload() {
        // Clamped at zero so extra calls cannot leave the counter negative: from 0 a call gives
        // -1, which is reset to 0 and again saves and stops the foreground.
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // Any unsaved change is saved before the foreground notification is removed.
            this.saveIfChanged();
            this.stopForeground(true);
        }

    }

    /**
     * loadingFile is set before the loader starts, so a repeated request for the same name is
     * ignored until AudioCacheLoaderReceiver clears it on LOADED, CANCELLED or an error.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talveno.fntmace.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);
            if (filename.equals(this.pendingLoadFile)) {
                this.pendingLoadFile = "";
            }
        }

    }

    /**
     * Saves the active map under the given name; startSaver drops empty names and a name already
     * being saved.
     */
    final void saveFile(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Used when downloads finish and when the service is destroyed, always saving under
     * currentFile.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFile, this.cache);
        }

    }

    /**
     * Example: a change at 1000 after a confirmed save started at 900 is unsaved; once a save
     * started at 1200 is confirmed lastSaveTime is 1200 and this is false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * With no map registered under the name, a fresh empty map becomes active, is registered and a
     * load from storage is requested; the previous map's entries are not carried over on this
     * path. With a registered map, its listeners are re-pointed to this service and, when load is
     * true, the active map's entries are merged into it before it becomes active.
     */
    final void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.statusListener;
            registerCacheMap(filename, this.cache);
            this.loadFile(filename);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            if (load && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }

            this.cache = map;
        }

        // Set after loadFile has started; the loader's LOADED result arrives later and is checked
        // against this name.
        this.currentFile = filename;
    }

    /**
     * Does nothing unless the cache filename, URI and path are all non-empty. The downloader's
     * extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied onto the updater intent before
     * KEY and PATH are added.
     */
    private void forwardToUpdater(String audioCacheFilename, String fromUri, String toPath, Intent downloadedIntent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent intent = new Intent("com.talveno.fntmace.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    if (downloadedIntent != null) {
                        intent.putExtras(downloadedIntent.getExtras());
                    }

                    intent.putExtra("com.talveno.fntmace.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    intent.putExtra("com.talveno.fntmace.extra.KEY", fromUri);
                    intent.putExtra("com.talveno.fntmace.extra.PATH", toPath);
                    // startForegroundService on API 26 and later requires the started service to
                    // call startForeground soon after it starts.
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Only for a name other than currentFile that has a registered map. The active map is merged
     * into that map, which becomes active and is registered under currentFile; then the named file
     * is deleted from private storage, marked not found and dropped from the registry. Example:
     * current "a", loaded "b": afterwards the registry maps "a" to b's map plus a's entries and
     * has no entry for "b". Returns true only when a map was found.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFile)) {
            AudioCacheMap map = findCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = this.deleteListener;
                    map.statusListener = this.statusListener;
                    if (map != this.cache && this.cache != null) {
                        map.merge(this.cache);
                    }

                    this.cache = map;
                    registerCacheMap(this.currentFile, this.cache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = this.getFileStreamPath(filename);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                        }
                    })).execute(absolutePath);
                }

                // Recorded in preferences so isNotFound reports this file as gone later.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Ongoing and alerting only once, so frequent progress updates to the same notification do not
     * alert repeatedly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/':
     * "/data/a/song.mp3" gives "song.mp3", "song.mp3" is returned unchanged and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        } else {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }

            if (index >= 0) {
                path = path.substring(index + 1);
            }

            return path;
        }
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FROM_URI", fromUri).putExtra("com.talveno.fntmace.extra.TO_PATH", toPath));
    }

    final void notifyLoaded(String filename) {
        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FILENAME", filename));
    }

    final void notifyDeleted(String fromUri, String toPath) {
        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FROM_URI", fromUri).putExtra("com.talveno.fntmace.extra.TO_PATH", toPath));
    }

    final void notifyError(String fromUri, String message) {
        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.ERROR_MESSAGE", message).putExtra("com.talveno.fntmace.extra.FILE", fromUri));
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures that have no specific URI
     * or message.
     */
    final void notifyGenericError() {
        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FILE", ""));
    }

    final void notifyCancelled(String filename) {
        this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FILENAME", filename));
    }

    /**
     * Stored in the "AudioCacheService" preferences under "notfound_" plus the filename; apply
     * writes asynchronously, so the call does not wait for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty name always gives false; otherwise reads the flag written by markNotFound,
     * defaulting to false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * The map is registered under the filename before the saver starts, so findCacheMap returns it
     * for that name. saveStartTime is recorded so a confirmed save sets lastSaveTime to when it
     * began, leaving changes made during the save still due.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.talveno.fntmace.extra.FILENAME", filename);
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * A null map removes the entry and an empty or null filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }

    }

    /**
     * Null for an empty name or when no map has been registered yet.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belong to another cache file; only
     * a pending key counts against activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.fntmace.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.talveno.fntmace.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.talveno.fntmace.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.talveno.fntmace.extra.AUTOPLAY", false);
                    // Playback is started here, after the updater reports the entry saved.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.talveno.fntmace.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                ;
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way, but only a pending key is removed and
                    // releases one active download.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.notifyDownloaded(key, toPath);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.notifyDownloaded(key, toPath);
                    }
                }

            } else {
                String key;
                // CANCELLED and ERROR send no broadcast of their own; they only release a pending
                // download.
                if ("com.talveno.fntmace.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    key = intent.getStringExtra("com.talveno.fntmace.extra.KEY");
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.finishDownload();
                    }

                } else {
                    if ("com.talveno.fntmace.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        key = intent.getStringExtra("com.talveno.fntmace.extra.KEY");
                        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                            AudioCacheService.this.removePending(key);
                            AudioCacheService.this.finishDownload();
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks loads that fold another file into
     * the active map; other results apply only to the file currently loading or current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.fntmace.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.talveno.fntmace.extra.MERGE_AND_DELETE", false)) {
                        // lastChangeTime is stamped only when a merge took place, so the merged
                        // map counts as unsaved.
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // Adopts the map the loader registered under this name, merging the
                        // entries already in the active map into it.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFile)) {
                            AudioCacheService.this.pendingLoadFile = "";
                        }

                        // The merged result has not been written back yet, so it is marked as a
                        // change to be saved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }

            } else {
                if ("com.talveno.fntmace.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                    // Only a cancel for the load in progress is reported and clears loadingFile.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.notifyCancelled(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                } else if ("com.talveno.fntmace.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                    // For a merge-and-delete load the missing file is only flagged; for the load
                    // in progress a generic ERROR is sent.
                    if (intent.getBooleanExtra("com.talveno.fntmace.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.notifyGenericError();
                        AudioCacheService.this.loadingFile = "";
                    }
                } else if ("com.talveno.fntmace.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                    // Errors from merge-and-delete loads are not reported; otherwise only the load
                    // in progress is reported and cleared.
                    if (!intent.getBooleanExtra("com.talveno.fntmace.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.notifyGenericError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheSaver results; each outcome ends the save in progress and starts any load
     * held in pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.fntmace.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                // Only the confirmation for the save in progress counts. Older results don't move
                // lastSaveTime, which takes the save's start so changes made during it stay due.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FILENAME", filename));
                    AudioCacheService.this.savingFile = "";
                    // A load waiting for this save starts now that the save has ended.
                    if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }

            } else {
                String filename;
                // Cancel and error leave lastSaveTime unchanged, so the same changes are still due
                // at the next saveIfChanged.
                if ("com.talveno.fntmace.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(AudioCacheService.this.savingFile)) {
                            AudioCacheService.this.notifyCancelled(filename);
                            AudioCacheService.this.savingFile = "";
                            if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                                AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFile);
                                AudioCacheService.this.pendingLoadFile = "";
                            }
                        }

                    }
                } else if ("com.talveno.fntmace.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.talveno.fntmace.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.notifyGenericError();
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                            AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFile);
                            AudioCacheService.this.pendingLoadFile = "";
                        }

                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result updates the active map when it is tagged with
     * currentFile or its URI is tracked in that map; successful downloads tagged with another
     * cache file are also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sentFileName = intent.getStringExtra("com.talveno.fntmace.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so untagged results rely on the map tracking the
            // URI.
            boolean isCurrentFile = sentFileName != null && sentFileName.equals(AudioCacheService.this.currentFile);
            String fromUri;
            if ("com.talveno.fntmace.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.talveno.fntmace.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // Recorded as pending even when download() did not start it, so a later
                    // terminal broadcast can remove it.
                    AudioCacheService.this.trackDownload(fromUri);
                    AudioCacheService.this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.FROM_URI", fromUri).putExtra("com.talveno.fntmace.extra.TO_PATH", toPath));
                }
            }

            // A new if rather than else-if; since one intent has one action, at most one branch
            // matches.
            if ("com.talveno.fntmace.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.talveno.fntmace.extra.TO_PATH");
                        // Marked cached before the DOWNLOADED state is set, so listeners reacting
                        // to the state already see the entry cached.
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.talveno.fntmace.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.talveno.fntmace.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    ;
                                }
                            }
                        }

                        // Read before removePending, which would make isPending false; a download
                        // tagged with the current file always releases one active download.
                        boolean isPending = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.notifyDownloaded(fromUri, toPath);
                        if (isPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }

                    // downloads for another cache file are recorded by the updater service
                    if (!isCurrentFile) {
                        // Forwarding happens even when the URI is also tracked in the active map.
                        String toPath = intent.getStringExtra("com.talveno.fntmace.extra.TO_PATH");
                        AudioCacheService.this.forwardToUpdater(sentFileName, fromUri, toPath, intent);
                    }
                }

            } else if ("com.talveno.fntmace.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isTracked(fromUri))) {
                    // Missing byte counts default to 0; both are cast to int for the progress bar,
                    // e.g. 512000 of 1024000 bytes fills half of it.
                    long bytes = intent.getLongExtra("com.talveno.fntmace.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.talveno.fntmace.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.talveno.fntmace.extra.TO_PATH");
                    String fileName = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
                    Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)bytes, false).build();
                    // Same id as the foreground notification, so this replaces it in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                }

            } else {
                if ("com.talveno.fntmace.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isTracked(fromUri))) {
                        // The state is set before the pending entry is released, and no broadcast
                        // besides the status change is sent.
                        AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            AudioCacheService.this.removePending(fromUri);
                            AudioCacheService.this.finishDownload();
                        }
                    }
                } else if ("com.talveno.fntmace.FileDownloader.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.talveno.fntmace.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isTracked(fromUri))) {
                        AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        String message = intent.getStringExtra("com.talveno.fntmace.extra.ERROR_MESSAGE");
                        // Sends the downloader's message when there is one, otherwise the generic
                        // error with an empty FILE.
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastManager.sendBroadcast((new Intent()).setAction("com.talveno.fntmace.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.talveno.fntmace.extra.ERROR_MESSAGE", message).putExtra("com.talveno.fntmace.extra.FILE", fromUri));
                        } else {
                            AudioCacheService.this.notifyGenericError();
                        }

                        if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            AudioCacheService.this.removePending(fromUri);
                            AudioCacheService.this.finishDownload();
                        }
                    }
                }

            }
        }
    }
}
