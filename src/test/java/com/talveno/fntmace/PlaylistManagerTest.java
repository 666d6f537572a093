/*
 * Drives the playlist manager service through explicit intents and checks its results in two ways:
 * by counting the broadcasts it sends and by reading its status and current playlist. The file
 * tests three things: loading a saved file by its age, cancelling an expansion, and the rules of
 * Playlist and AudioItem, which it exercises directly. Each test starts with the playlist cache
 * dropped. The service tests rely on Host.run() having let the started work finish before they
 * assert anything.
 */
package com.talveno.fntmace;

import android.app.Application;
import android.content.Intent;

import com.talveno.fntmace.Playlist.AdvanceReason;
import com.talveno.fntmace.Playlist.RepeatMode;
import com.talveno.fntmace.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist manager saves, loads by age and cancels an expansion; then the playlist rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built as PREFIX plus "action." or "broadcast." plus a name;
     * see intent() and count().
     */
    private static final String PREFIX = "com.talveno.fntmace.Audio466830.PlaylistManager.";
    /**
     * Prefix of every extra key, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.talveno.fntmace.PlaylistManager.extra.";
    private static final String FILE = "Audio466830_playlist.json";
    private static final String ID = "Audio466830/playlist_894341_367906_466830";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private Application context;

    @Before
    public void setUp() {
        Host.start();
        context = RuntimeEnvironment.getApplication();
        // Dropped so that no playlist cached by an earlier test can answer getCurrentPlaylist or
        // getStatus.
        Playlist.dropCache();
    }

    @Test
    public void loadsTheSavedPlaylistByAge() throws Exception {
        // Deleting the file first makes the first load find nothing, which gives one
        // PLAYLIST_NOT_LOADED and the status NOT_FOUND.
        context.deleteFile(FILE);
        load(DAY);
        assertEquals(1, count("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio466830_PlaylistManager.getStatus(context));

        Playlist saved = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        Audio466830_PlaylistManager.setCurrentPlaylist(saved);
        context.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Host.run();
        // The broadcast counts add up over the whole test, so each later check expects the running
        // total.
        assertEquals(1, count("PLAYLIST_SAVED"));
        load(DAY);
        assertEquals(1, count("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Audio466830_PlaylistManager.getStatus(context));
        Playlist loaded = Audio466830_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the saved one both by sameAs and by item for item
        // equality.
        assertTrue(loaded.sameAs(saved));
        assertEquals(saved.items, loaded.items);

        // the same file saved two days ago is stale; a file that is no playlist is not loaded
        Path path = context.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
        // Two days is more than the one-day maximum passed to load, so the next load reports STALE
        // and sends a second PLAYLIST_NOT_LOADED.
        json.put("savedTime", System.currentTimeMillis() - 2 * DAY);
        Files.write(path, json.toString().getBytes("UTF-8"));
        load(DAY);
        assertEquals(PlaylistStatus.STALE, Audio466830_PlaylistManager.getStatus(context));
        assertEquals(2, count("PLAYLIST_NOT_LOADED"));
        Files.write(path, "not a playlist".getBytes("UTF-8"));
        load(DAY);
        assertEquals(3, count("PLAYLIST_NOT_LOADED"));
        // PLAYLIST_LOADED is still 1, so neither the stale file nor the unreadable one counted as
        // a load.
        assertEquals(1, count("PLAYLIST_LOADED"));
    }

    @Test
    public void advanceAndPreviousByRepeatMode() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // A new playlist has no current track; index -1 means the first MANUAL advance lands on 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // With repeat OFF, an advance from the last index fails and leaves the index on 2.
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // With repeat OFF, moving back from index 0 fails and leaves the index at 0.
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, moving back from 0 wraps to 2, and an advance from 2 wraps to 0.
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK holds the track only when it ended. Moving back from 0 still wraps to 2, and a
        // MANUAL advance from 2 wraps to 0.
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // An empty playlist has nothing to advance to.
        assertFalse(new Playlist.PlaylistBuilder(context).build().advance(AdvanceReason.MANUAL));
    }

    @Test
    public void advanceAndPreviousByShuffleOrder() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        assertTrue(p.advance(AdvanceReason.MANUAL));
        // The first advance in SHUFFLE builds an order that is a permutation of 0..2 and starts at
        // the first index in that order.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        assertEquals((int) p.shuffleOrder.get(0), p.getCurrentIndex());

        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Index 2 is the first entry of the order [2, 0, 1]. Steps follow the order: 2 → 0 → 1. At
        // its end, with repeat OFF, an advance fails, and moving back returns to 0.
        p.setCurrentIndex(2);
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        // an order of the wrong size is made again
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        p.advance(AdvanceReason.MANUAL);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
    }

    @Test
    public void sameAsAndSelectable() {
        Playlist a = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = ID;
        Playlist b = builder.build();
        // The playlists match even though b has no tracks, so sameAs here goes by playlistId
        // rather than by items.
        assertTrue(a.sameAs(b));
        assertFalse(a.sameAs(null));
        b.playlistId = "other";
        assertFalse(a.sameAs(b));
        a.playlistId = null;
        b.playlistId = null;
        // Two playlists that both have a null id count as the same.
        assertTrue(a.sameAs(b));

        assertTrue(a.isSelectable(0));
        // Index 3 is past the last of the three items.
        assertFalse(a.isSelectable(3));
        a.getItem(1).url = null;
        // An item whose url is null cannot be selected.
        assertFalse(a.isSelectable(1));
    }

    @Test
    public void cacheKeyAndSameTrackIgnoreQueryAndCase() {
        AudioItem item = new AudioItem("Title", "Desc", "http://127.0.0.1:18466/audio/track.mp3?x=1#t", PlayerType.FILE);
        // The cache key drops both the query "?x=1" and the fragment "#t".
        assertEquals("http://127.0.0.1:18466/audio/track.mp3", AudioItem.cacheKey(item.url));
        AudioItem other = new AudioItem(null, null, "HTTP://127.0.0.1:18466/AUDIO/TRACK.MP3?y=2", PlayerType.FILE);
        // The two URLs differ in case and in query, and still name the same track.
        assertTrue(AudioItem.isSameTrack(item, other));
        assertFalse(AudioItem.isSameTrack(item, null));
        // Two placeholders are never taken for the same track.
        assertFalse(AudioItem.isSameTrack(AudioItem.placeholder(), AudioItem.placeholder()));
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        MediaServer.start();
        Audio466830_PlaylistManager.setCurrentPlaylist(three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL));
        context.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio466830_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio466830_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio466830_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio466830_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // CANCEL is sent straight after EXPAND, before Host.run() lets either one be handled.
        context.startService(intent("CANCEL"));
        Host.run();
        // the cancel ends the manager: its worker drops the queued expansion or cancels it midway
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[Audio466830_PlaylistManager]")) {
                // Waits up to 10 s for the manager's worker thread to end, so the asserts below
                // see its final state.
                thread.join(10000);
            }
        }
        assertFalse(Audio466830_PlaylistManager.isSavingOrExpanding(context));
        assertEquals(0, count("PLAYLIST_EXPANDED"));
        assertEquals(0, count("PLAYLIST_SAVED"));
        // SAVE_AFTER_EXPANDING was set, so a missing file shows that the cancelled expansion never
        // reached its save.
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    private Playlist three(RepeatMode repeat, ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = ID;
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        // Three tracks: an asset, a file URL and a stream, typed in that order. The descriptions
        // are passed as null.
        builder.setTracks(new String[]{"silence.wav", "http://127.0.0.1:18466/audio/track.mp3",
                        "http://127.0.0.1:18466/stream"},
                new String[]{"A", "B", "C"}, null,
                new String[]{"asset", "file", "stream"});
        return builder.build();
    }

    private Intent intent(String action) {
        // Explicit intent: action PREFIX + "action." + the name, no data, aimed at the manager
        // class.
        return new Intent(PREFIX + "action." + action, null, context, Audio466830_PlaylistManager.class);
    }

    private void load(long maxAge) {
        context.startService(intent("LOAD")
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // Drains the started LOAD, so the status and broadcast counts are final once load returns.
        Host.run();
    }

    private int count(String broadcast) {
        // Number of broadcasts recorded under PREFIX + "broadcast." + the name.
        return Host.broadcasts(PREFIX + "broadcast." + broadcast).size();
    }
}
