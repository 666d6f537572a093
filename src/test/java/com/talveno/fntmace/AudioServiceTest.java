/*
 * Robolectric tests of playback through AudioService, first driven from the screen and then by
 * PLAY intents sent straight to the service. setUp starts the media server and Host, fetches the
 * live AudioService, and registers a create listener so every MediaPlayer the app builds is
 * collected in order; player() always shadows the newest. Screen tests tap list rows and buttons
 * or pick context entries, then check service state, the Playlist's index, view visibility and the
 * last recorded broadcast. The data-source test builds its own playlist and cache map, so no
 * screen is involved. tearDown clears the listener and the DataSource transform, which are static
 * and would otherwise carry into later tests.
 */
package com.talveno.fntmace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.talveno.fntmace.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen plays, pauses, seeks, moves on and stops through AudioService; then the
 * service's rules: the data source of each kind of track, errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.talveno.fntmace.audio.action.";
    private static final String EXTRA = "com.talveno.fntmace.extra.";
    private static final String BROADCAST = "com.talveno.fntmace.broadcast.";
    /**
     * Keyed in the cache map and played as a file track in the data-source and error tests.
     */
    private static final String REMOTE = "http://127.0.0.1:18466/audio/track.mp3";

    /**
     * Filled in creation order by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application context;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        Host.start();
        context = RuntimeEnvironment.getApplication();
        // Taken through Host before any screen exists, so bindService from the screen connects to
        // this same instance.
        service = Host.service(AudioService.class);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
        DataSource.reset();
    }

    private ShadowMediaPlayer player() {
        // The newest player, the one the service is using after a new track or a restart.
        return shadowOf(players.get(players.size() - 1));
    }

    private void end() {
        // Simulates the track ending; Host.run lets the service react to it.
        player().invokeCompletionListener();
        Host.run();
    }

    private static void tap(final RecyclerView list, final int i) {
        // An off-screen row has no view holder until the list has laid it out, so the test waits
        // for one before clicking.
        list.scrollToPosition(i);
        assertTrue(Host.until(() -> list.findViewHolderForAdapterPosition(i) != null, 5000));
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        Host.run();
    }

    private static Intent last(String action) {
        List<Intent> sent = Host.broadcasts(BROADCAST + action);
        // null when nothing was sent, which lets tests assert no ERROR yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void theScreenPlaysPausesSeeksMovesOnAndStops() {
        Audio466830 screen = Host.launch();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // The screen's playlist loads asynchronously; the test waits for all four rows.
        assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);

        tap(list, 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        Playlist playlist = service.getPlaylist();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        // Row 1 is the remote track, so the service reports it as streaming.
        assertEquals("Remote Track", service.getTitle());
        assertTrue(service.isStreaming());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));

        pause.performClick();
        Host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        // Seeking while paused still sends POSITION_CHANGED with the new position in
        // SEEK_POSITION.
        service.seekTo(30000);
        Host.run();
        assertEquals(30000, service.getPosition());
        assertEquals(30000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        // Resuming must reuse the paused MediaPlayer: the count of created players stays the same
        // and the position starts from the seek.
        int created = players.size();
        play.performClick();
        Host.run();
        assertTrue(service.isPlaying());
        assertEquals(created, players.size());
        assertTrue(service.getPosition() >= 30000);

        screen.findViewById(R.id.next).performClick();
        Host.run();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // a track's end: repeat one starts it over, off moves on, all wraps, off stops at the end
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts row 2, so the index stays at 2.
        end();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(RepeatMode.OFF);
        end();
        assertEquals(3, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        end();
        // Worked case: at row 3, the last of four, ALL_TRACKS wraps to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Row 0 is not a streamed track.
        assertFalse(service.isStreaming());
        service.setRepeatMode(RepeatMode.OFF);
        // Row 3 is the last, so ending it with repeat OFF leaves nothing to move on to.
        tap(list, 3);
        end();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, play.getVisibility());

        tap(list, 0);
        assertTrue(service.isPlaying());
        // After stop the player is released (END state), the service holds no track and reports
        // position -1.
        screen.findViewById(R.id.stop).performClick();
        Host.run();
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals(View.GONE, pause.getVisibility());
    }

    /**
     * A menu item with the row as id and the entry number as group.
     */
    private static RoboMenuItem entry(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void contextEntriesPreviousAndSeekBarDriveTheTrack() {
        Audio466830 screen = Host.launch();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
        tap(list, 1);
        // As the asserts show, group 16 pauses row 1's track and group 15 resumes it.
        screen.onContextItemSelected(entry(16, 1));
        Host.run();
        assertTrue(service.isPaused());
        screen.onContextItemSelected(entry(15, 1));
        Host.run();
        assertTrue(service.isPlaying());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the change counts as the user dragging to 20000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        Host.run();
        assertEquals(20000, service.getPosition());
        // Group 18 returns the track to position 0.
        screen.onContextItemSelected(entry(18, 1));
        Host.run();
        assertEquals(0, service.getPosition());

        // Previous from row 1 moves to row 0 and keeps playing.
        screen.findViewById(R.id.prev).performClick();
        Host.run();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // Group 17 stops playback; group 14 then starts row 2.
        screen.onContextItemSelected(entry(17, 0));
        Host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        screen.onContextItemSelected(entry(14, 2));
        Host.run();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private Playlist playlist(String id, String... filesAndTypes) {
        // Arguments are file and type pairs; e.g. six arguments give n = 3 tracks, and a trailing
        // odd one is dropped by integer division.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            // Titles are "Track i", which the error test expects inside the service's error
            // message.
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = id;
        // The third array is left as n nulls.
        builder.setTracks(files, titles, new String[n], types);
        return builder.build();
    }

    private void play(int index, Intent extras) {
        // A PLAY intent with TRACK_INDEX; startService only queues it, and Host.run delivers it to
        // the live service.
        Intent intent = new Intent(ACTION + "PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
        Host.run();
    }

    @Test
    public void eachKindOfTrackGetsItsDataSource() throws Exception {
        // Asset descriptors become "asset@offset", so the expected source is built from the same
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        File copy = new File(context.getFilesDir(), "copy.mp3");
        FileOutputStream out = new FileOutputStream(copy);
        out.write(new byte[16]);
        out.close();
        // Registered under the screen's cache file name so REMOTE resolves to the local copy.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCachePath(REMOTE, copy.getAbsolutePath());
        map.setCached(REMOTE, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        String stream = MediaServer.URL + "/stream";
        // Three tracks: index 0 an asset, 1 a file, 2 a stream.
        service.setPlaylist(playlist("kinds", "silence.wav", "asset", REMOTE, "file", stream, "stream"));

        play(0, null);
        AssetFileDescriptor afd = context.getAssets().openFd("silence.wav");
        assertEquals(DataSource.toDataSource("asset@" + afd.getStartOffset()), player().getDataSource());
        afd.close();
        assertFalse(service.isStreaming());
        play(1, null);
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), player().getDataSource());
        assertFalse(service.isStreaming());
        play(2, null);
        assertEquals(DataSource.toDataSource(stream), player().getDataSource());
        assertTrue(service.isStreaming());

        // without its downloaded copy the file streams; an asset missing from audioFolder can't open
        copy.delete();
        // With the copy deleted, the cached path no longer exists, so the remote URL itself
        // becomes the source.
        play(1, null);
        assertEquals(DataSource.toDataSource(REMOTE), player().getDataSource());
        service.getPlaylist().audioFolder = "music";
        play(0, null);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aMediaPlayerErrorStopsAndSendsError() {
        // One file track; the error message below uses its title, Track 0.
        service.setPlaylist(playlist("errors", REMOTE, "file"));
        play(0, null);
        assertTrue(service.isPlaying());
        assertNull(last("ERROR"));
        // Fires the player's error listener with MEDIA_ERROR_UNKNOWN and extra 0.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.run();
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }
}
