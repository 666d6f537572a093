package com.talveno.fntmace;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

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
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the playlist manager loads, expands, saves and reloads by age; then the playlist rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.talveno.fntmace.Audio466830.PlaylistManager.";
    private static final String EXTRA = "com.talveno.fntmace.PlaylistManager.extra.";
    private static final String FILE = "Audio466830_playlist.json";
    private static final String ID = "Audio466830/playlist_894341_367906_466830";
    private static final long DAY = 86400000L;

    private Application context;

    @Before
    public void setUp() {
        Host.start();
        context = RuntimeEnvironment.getApplication();
        Playlist.dropCache();
    }

    @Test
    public void loadExpandSaveAndLoadByAge() throws Exception {
        MediaServer.start();
        context.deleteFile(FILE);
        load(DAY);
        assertEquals(1, count("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio466830_PlaylistManager.getStatus(context));

        // as the screen does: an expandable track list, an empty current playlist, then EXPAND
        assertTrue(Playlist.isExpandable(context));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Audio466830_PlaylistManager.setCurrentPlaylist(builder.build());
        context.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio466830_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio466830_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio466830_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio466830_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.run();
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        assertEquals(1, count("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio466830_PlaylistManager.getStatus(context));
        assertTrue(context.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio466830_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.playlistId);
        assertEquals(4, expanded.size());
        assertEquals(PlayerType.ASSET, expanded.getItem(0).playerType);
        // the .pls link became the stream it lists
        assertEquals(MediaServer.URL + "/stream", expanded.getItemUrl(3));
        assertEquals(PlayerType.STREAM, expanded.getItem(3).playerType);
        assertEquals(Collections.singletonList(3), expanded.shoutcastIndices);

        load(DAY);
        assertEquals(1, count("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Audio466830_PlaylistManager.getStatus(context));
        Playlist loaded = Audio466830_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.sameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shoutcastIndices, loaded.shoutcastIndices);

        // the same file saved two days ago is stale
        Path path = context.getFileStreamPath(FILE).toPath();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
        saved.put("savedTime", System.currentTimeMillis() - 2 * DAY);
        Files.write(path, saved.toString().getBytes("UTF-8"));
        load(DAY);
        assertEquals(PlaylistStatus.STALE, Audio466830_PlaylistManager.getStatus(context));
        assertEquals(2, count("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void advanceAndPreviousByRepeatMode() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        assertFalse(new Playlist.PlaylistBuilder(context).build().advance(AdvanceReason.MANUAL));
    }

    @Test
    public void advanceAndPreviousByShuffleOrder() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        assertEquals((int) p.shuffleOrder.get(0), p.getCurrentIndex());

        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // an order of the wrong size is made again
        p.shuffleOrder = new ArrayList<>(Collections.singletonList(0));
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
    }

    @Test
    public void sameAsAndSelectable() {
        Playlist a = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = ID;
        Playlist b = builder.build();
        assertTrue(a.sameAs(b));
        assertTrue(b.sameAs(a));
        assertFalse(a.sameAs(null));
        b.playlistId = "other";
        assertFalse(a.sameAs(b));
        a.playlistId = null;
        b.playlistId = null;
        assertTrue(a.sameAs(b));

        assertTrue(a.isSelectable(0));
        assertFalse(a.isSelectable(3));
        a.getItem(1).url = null;
        assertFalse(a.isSelectable(1));
    }

    @Test
    public void audioItemParcelRoundTrip() {
        AudioItem item = new AudioItem("Title", "Desc", "http://127.0.0.1:18466/audio/track.mp3?x=1#t",
                PlayerType.FILE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(item, copy);
        assertEquals(item, copy);
        assertEquals("1999", copy.year);
        assertTrue(copy.isCacheable());
        assertFalse(copy.isAsset());
        assertTrue(copy.hasUrl());

        assertEquals("http://127.0.0.1:18466/audio/track.mp3", AudioItem.cacheKey(copy.url));
        AudioItem other = new AudioItem(null, null, "HTTP://127.0.0.1:18466/AUDIO/TRACK.MP3?y=2", PlayerType.FILE);
        assertTrue(AudioItem.isSameTrack(copy, other));
        assertFalse(AudioItem.isSameTrack(copy, null));
        assertFalse(AudioItem.isSameTrack(AudioItem.placeholder(), AudioItem.placeholder()));
        assertFalse(new AudioItem("Quiet", null, "silence.wav", PlayerType.ASSET).hasUrl());
    }

    @Test
    public void cancelStopsExpansionAndLoading() throws Exception {
        String[] files = {"silence.wav"};
        String[] titles = {"Quiet"};
        String[] types = {"asset"};
        Playlist.Expander expander = new Playlist.Expander(ID, "name");
        assertEquals(Playlist.Expander.State.PENDING, expander.state);
        expander.cancel();
        assertEquals(0, expander.addItems(files, titles, null, types).build().size());
        assertEquals(Playlist.Expander.State.CANCELLED, expander.state);

        // a finished expansion stays finished
        Playlist.Expander done = new Playlist.Expander(ID, "name");
        Playlist built = done.addItems(files, titles, null, types).build();
        done.cancel();
        assertEquals(Playlist.Expander.State.DONE, done.state);
        assertEquals(1, built.size());
        assertEquals(ID, built.playlistId);

        // a cancelled loader reads nothing; a bad file fails
        Files.write(context.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        Playlist.Loader loader = new Playlist.Loader();
        loader.state = Playlist.Loader.State.CANCELLED;
        loader.load(context, FILE);
        assertTrue(loader.isCancelled());
        Playlist.Loader bad = new Playlist.Loader();
        bad.load(context, FILE);
        assertEquals(Playlist.Loader.State.FAILED, bad.state);
    }

    private Playlist three(RepeatMode repeat, ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = ID;
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        builder.setTracks(new String[]{"silence.wav", "http://127.0.0.1:18466/audio/track.mp3",
                        "http://127.0.0.1:18466/stream"},
                new String[]{"A", "B", "C"}, null,
                new String[]{"asset", "file", "stream"});
        return builder.build();
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, context, Audio466830_PlaylistManager.class);
    }

    private void load(long maxAge) {
        context.startService(intent("LOAD")
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Host.run();
    }

    private int count(String broadcast) {
        return Host.broadcasts(PREFIX + "broadcast." + broadcast).size();
    }
}
