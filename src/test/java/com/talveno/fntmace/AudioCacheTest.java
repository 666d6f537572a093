/*
 * Robolectric tests that drive audio downloads end to end, with each test beginning from
 * Host.start and the loopback MediaServer in setUp. The first test acts through the screen's
 * context menu: select hands a built menu item straight to onContextItemSelected, and Host.until
 * then runs the app until a recorded local broadcast appears. The second starts FileDownloader by
 * intent, and the third writes a cache file before launch and starts the services by intent.
 * Results are checked three ways: in the broadcasts Host recorded, in the files on disk, and in
 * the service's in-memory AudioCacheMap compared with the map read back from its file.
 */
package com.talveno.fntmace;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Downloads through the screen's context entries and the services as Android joins them, against the
 * loopback media server; then FileDownloader by intent, the merge of the screen's old
 * cache file and a download recorded for another cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Ends with a dot, so an action or extra name is appended straight to it, e.g. PACKAGE +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String PACKAGE = "com.talveno.fntmace.";
    private static final String TRACK = MediaServer.URL + "/audio/track.mp3";
    /**
     * The cache file the screen's AudioCacheService works with; the third test asserts its
     * currentFile equals this name.
     */
    private static final String SHARED = "audio_cache.dat";

    private Application context;

    @Before
    public void setUp() throws Exception {
        // Must come first: it clears live services, recorded broadcasts and the app statics, so no
        // test sees another's cache maps or playlist.
        Host.start();
        MediaServer.start();
        context = RuntimeEnvironment.getApplication();
        // Shadowed external storage reports mounted for every test in the class.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void contextEntriesDownloadAndPlayCancelDeleteAndRefuseHtml() throws Exception {
        Audio466830 activity = Host.launch();
        AudioCacheService service = Host.service(AudioCacheService.class);

        // 11: download and play row 1, the remote file; the screen stops before the download starts
        select(activity, 11, 1);
        // select does not run the looper, so the screen is paused and stopped before any queued
        // service start is delivered.
        Host.activity.pause().stop();
        // after() needs a SAVED sent after the first DOWNLOADED, so the map read back from SHARED
        // below already holds the finished download.
        assertTrue(Host.until(() -> after(PACKAGE + "AudioCache.broadcast.DOWNLOADED", PACKAGE + "AudioCacheSaver.broadcast.SAVED"), 20000));
        // The service's live map; the assertions compare it with the copy re-read from SHARED.
        AudioCacheMap map = service.cache;
        String path = map.getCachePath(TRACK);
        assertEquals(new File(map.getDirectory()), new File(path).getParentFile());
        // The whole 300000-byte track must be on disk, the same size the second test checks.
        assertEquals(300000, new File(path).length());
        assertTrue(map.getItem(TRACK).pinned);
        AudioCacheMap saved = AudioCacheLoader.readMap(context, SHARED);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.getItemState(TRACK));
        assertTrue(saved.isCached(TRACK));
        assertEquals(path, saved.getCachePath(TRACK));
        // the player, ended with the screen, holds no playlist: it loads the saved one and plays
        assertTrue(Host.until(() -> {
            AudioItem playing = Host.service(AudioService.class).getCurrentItem();
            return playing != null && TRACK.equals(playing.url);
        }, 10000));
        // Exactly one PLAYLIST_LOADED: the player loads the saved playlist once, not once per
        // retry.
        assertEquals(1, Host.broadcasts(PACKAGE + "Audio466830.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
        // Index 1 is the row chosen with entry 11.
        assertEquals(1, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
        // The screen is brought back and the queue drained so the following context entries reach
        // a resumed screen.
        Host.activity.restart().resume();
        Host.run();

        // 12 then 13: a slow file (row 2 pointed at it) cancelled mid-way leaves no file
        AudioItem row = screenItem(activity, 2);
        String slow = MediaServer.URL + "/audio/slow.mp3";
        row.url = slow;
        row.playerType = PlayerType.FILE;
        select(activity, 12, 2);
        // The cancel is sent only after DOWNLOADING for the slow file is seen, so it meets a
        // running download rather than a queued one.
        assertTrue(Host.until(() -> hasUri(PACKAGE + "AudioCache.broadcast.DOWNLOADING", slow), 10000));
        select(activity, 13, 2);
        // one CANCELLED from the cancel request, one when the download has stopped
        assertTrue(Host.until(() -> Host.broadcasts(PACKAGE + "FileDownloader.broadcast.CANCELLED").size() >= 2, 20000));
        Host.run();
        assertTrue(hasStatus(slow, "CANCELLED"));
        assertFalse(Host.broadcasts(PACKAGE + "FileDownloader.broadcast.DOWNLOADED").stream()
                .anyMatch(i -> slow.equals(i.getStringExtra(PACKAGE + "extra.FROM_URI"))));
        // createCachePath gives the path the download would have written; neither that file nor
        // its .part file may remain.
        String slowPath = map.createCachePath(slow);
        assertFalse(new File(slowPath).exists());
        assertFalse(new File(slowPath + ".part").exists());

        // 19: delete the download of the remote file
        select(activity, 19, 1);
        assertTrue(Host.until(() -> hasUri(PACKAGE + "AudioCache.broadcast.DELETED", TRACK), 10000));
        assertFalse(new File(path).exists());
        // map is the same service map as above, so the delete is visible without reloading.
        assertFalse(map.isCached(TRACK));

        // a text/html answer is refused
        String page = MediaServer.URL + "/page.html";
        // Only the URL changes; the row keeps the FILE player type set earlier.
        row.url = page;
        select(activity, 12, 2);
        assertTrue(Host.until(() -> hasUri(PACKAGE + "FileDownloader.broadcast.ERROR", page), 10000));
        Host.run();
        assertEquals(CacheItem.CacheItemState.ERROR, map.getItemState(page));
        // the screen's cache service passes the downloader's message on, with the file
        List<Intent> errors = Host.broadcasts(PACKAGE + "AudioCache.broadcast.ERROR");
        // The last AudioCache ERROR is taken, since it follows this request.
        Intent error = errors.get(errors.size() - 1);
        assertEquals(page, error.getStringExtra(PACKAGE + "extra.FILE"));
        // The message in the cache service's ERROR must equal the one in the first FileDownloader
        // ERROR.
        assertEquals(Host.broadcasts(PACKAGE + "FileDownloader.broadcast.ERROR").get(0).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"),
                error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        // A refused answer leaves no file at the path the download would have used.
        assertFalse(new File(map.createCachePath(page)).exists());
    }

    @Test
    public void fileDownloaderReportsProgressAndIgnoresStaleCancel() throws Exception {
        // A path in the app's cache directory, named directly so the downloader is used without
        // any cache map entry.
        File target = new File(context.getCacheDir(), "track.mp3");
        // Timestamp 1200 stamps this download; the cancel below is compared against it.
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TRACK)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1200L));
        // Waiting for DOWNLOADING puts the cancel behind a download already in progress.
        assertTrue(Host.until(() -> !Host.broadcasts(FileDownloader.BROADCAST_DOWNLOADING).isEmpty(), 10000));
        // a cancel stamped before the download started is stale
        context.startService(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TRACK)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        // Worked case: the cancel stamped 1000 is earlier than the download's 1200, so the
        // download runs on to DOWNLOADED.
        assertTrue(Host.until(() -> !Host.broadcasts(FileDownloader.BROADCAST_DOWNLOADED).isEmpty(), 10000));
        Host.run();
        assertTrue(Host.broadcasts(FileDownloader.BROADCAST_CANCELLED).isEmpty());
        // nor is it taken for a download once the queue reaches it
        assertTrue(Host.broadcasts(FileDownloader.BROADCAST_ERROR).isEmpty());
        // The last PROGRESS carries 300000 for both done and total bytes, so progress reached the
        // full size.
        List<Intent> progress = Host.broadcasts(FileDownloader.BROADCAST_PROGRESS);
        Intent last = progress.get(progress.size() - 1);
        assertEquals(300000L, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(300000L, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent downloaded = Host.broadcasts(FileDownloader.BROADCAST_DOWNLOADED).get(0);
        // The reported path is the absolute form of target.
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(300000, target.length());
    }

    @Test
    public void oldCacheFileIsMergedAndAnotherFilesDownloadIsRecorded() throws Exception {
        // the screen's old cache file, written before the screen starts
        String old = MediaServer.URL + "/audio/old.mp3";
        // Built by hand with the three things the assertions later read: path, cached flag and
        // DOWNLOADED state.
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setCachePath(old, oldMap.createCachePath(old));
        oldMap.setCached(old, true);
        oldMap.setState(old, CacheItem.CacheItemState.DOWNLOADED);
        // Written under the screen's own file name before launch, so the service meets it when it
        // loads.
        AudioCacheSaver.writeMap(context, "Audio466830_cache.dat", oldMap);

        Host.launch();
        AudioCacheService service = Host.service(AudioCacheService.class);
        // The service is inspected only once LOADED has been recorded.
        assertTrue(Host.until(() -> !Host.broadcasts(PACKAGE + "AudioCache.broadcast.LOADED").isEmpty(), 10000));
        assertEquals(SHARED, service.currentFile);
        // The service's map is the one registered under SHARED in the static registry.
        assertEquals(service.cache, AudioCacheService.findCacheMap(SHARED));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.cache.getItemState(old));
        assertTrue(service.cache.isCached(old));
        // Polled because the old file may be removed after LOADED is sent; isNotFound must then
        // agree.
        assertTrue(Host.until(() -> !context.getFileStreamPath("Audio466830_cache.dat").exists(), 5000));
        assertTrue(AudioCacheService.isNotFound(context, "Audio466830_cache.dat"));
        // saved into the shared file
        context.startService(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        // The merged entry must survive a save, read back from SHARED.
        assertTrue(Host.until(() -> !Host.broadcasts(PACKAGE + "AudioCacheSaver.broadcast.SAVED").isEmpty(), 10000));
        assertTrue(AudioCacheLoader.readMap(context, SHARED).isCached(old));

        // a download requested for another cache file is recorded there by the updater
        String toPath = service.cache.createCachePath(TRACK);
        // AUDIO_CACHE_FILENAME names other_cache.dat, so the result is recorded in that file
        // instead of the service's map.
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TRACK)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        assertTrue(Host.until(() -> hasUri(PACKAGE + "AudioCache.broadcast.DOWNLOADED", TRACK), 10000));
        // The updater's SAVED carries the URL as KEY and the written file as PATH.
        Intent saved = Host.broadcasts(PACKAGE + "AudioCacheUpdater.broadcast.SAVED").get(0);
        assertEquals(TRACK, saved.getStringExtra(PACKAGE + "extra.KEY"));
        assertEquals(toPath, saved.getStringExtra(PACKAGE + "extra.PATH"));
        AudioCacheMap other = AudioCacheLoader.readMap(context, "other_cache.dat");
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, other.getItemState(TRACK));
        assertTrue(other.isCached(TRACK));
        assertEquals(toPath, other.getCachePath(TRACK));
        // The shared map in memory does not track the track at all.
        assertFalse(service.cache.isTracked(TRACK));
    }

    /**
     * The menu item's id is the row and its group the entry number; the looper is not run here, so
     * callers follow with Host.until or Host.run.
     */
    private static void select(Audio466830 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * The screen's own playlist entry, so a test can point a row at another file.
     */
    private static AudioItem screenItem(Audio466830 activity, int row) throws Exception {
        // playlist is private to Audio466830, so it is read by reflection.
        Field field = Audio466830.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return ((Playlist) field.get(activity)).getItem(row);
    }

    private static boolean hasUri(String action, String uri) {
        // Matches any broadcast of the action whose FROM_URI extra equals uri; how many match does
        // not matter.
        for (Intent intent : Host.broadcasts(action)) {
            if (uri.equals(intent.getStringExtra(PACKAGE + "extra.FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasStatus(String uri, String status) {
        for (Intent intent : Host.broadcasts(PACKAGE + "AudioCache.broadcast.STATUS_CHANGE")) {
            // FILE and STATUS must match in the same broadcast, not in two different ones.
            if (uri.equals(intent.getStringExtra(PACKAGE + "extra.FILE")) && status.equals(intent.getStringExtra(PACKAGE + "extra.STATUS"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a broadcast with action then was sent after the first one with action first.
     */
    private static boolean after(String first, String then) {
        // Host keeps broadcasts in the order received, so list position gives send order.
        List<Intent> all = Host.broadcasts();
        int firstIndex = -1;
        for (int i = 0; i < all.size(); i++) {
            String action = all.get(i).getAction();
            // firstIndex is fixed at the first match and later matches of first are ignored; e.g.
            // DOWNLOADED then SAVED gives true, SAVED then DOWNLOADED gives false.
            if (firstIndex < 0 && first.equals(action)) {
                firstIndex = i;
            } else if (firstIndex >= 0 && then.equals(action)) {
                return true;
            }
        }
        return false;
    }
}
