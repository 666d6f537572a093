/*
 * Launches the audio screen with its playlist loaded and checks what the user sees and triggers.
 * This covers the title and controls, rows including one expanded from a .pls link, the shuffle
 * and repeat buttons with their saved preferences, share text, refresh and save on stop,
 * context-menu groups, the blinking time while paused, and time formatting. Every test starts from
 * launch(), which waits until the list adapter holds four rows. contextMenuGroups builds a
 * ContextMenu proxy that records the group id of each add call made by a row's view holder.
 */
package com.talveno.fntmace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Audio466830 screen;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        MediaServer.start();
        Host.start();
        screen = Host.launch();
        list = screen.findViewById(R.id.recycler);
        // Waits up to 10 s for the adapter to hold all four rows, including the one expanded from
        // the .pls link.
        assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
        Host.run();
    }

    private Playlist playlist() {
        // The playlist object the adapter shows, so tests can change items and then read the modes
        // straight from it.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private static MenuItemStub item(int group, int id) {
        return new MenuItemStub(group, id);
    }

    static final class MenuItemStub extends RoboMenuItem {
        /**
         * A menu item with both an id and a group, because context selections are dispatched by
         * group and id.
         */
        MenuItemStub(int group, int id) {
            super(id);
            setGroupId(group);
        }
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Before anything plays, only Play is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Quiet Minute", playlist().getItem(0).title);
        // the .pls link is expanded into the stream it lists
        assertEquals(MediaServer.URL + "/stream", playlist().getItem(3).url);
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Remote Track", ((TextView) row.findViewById(R.id.audio_item_title)).getText().toString());
    }

    @Test
    public void glideTakesItsConfigurationFromTheManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide's decode format is read through its private getter by reflection and must come
        // from the manifest's configuration.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(context)));
    }

    @Test
    public void shuffleAndRepeatButtonsToggleKeepAndCheckTheirModes() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Repeat steps OFF → current song → all songs; a third click (below) brings it back to
        // OFF.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.talveno.fntmace.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // The shuffle order holds one entry per row, four in all.
        assertEquals(4, playlist().shuffleOrder.size());
        // The playback service must hold the same repeat mode as the screen.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheRowsListeningToText() {
        AudioItem item = playlist().getItem(1);
        item.artist = "Ann";
        item.album = "Evenings";
        item.year = "1999";
        // Group 4, id 1: the share entry for row 1. The text is "Listening to " + title + "
        // (artist, album, year) " + URL.
        screen.onContextItemSelected(item(4, 1));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Track (Ann, Evenings, 1999) " + MediaServer.URL + "/audio/track.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // the toolbar's Share prefers the playing track: its title and address
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.run();
        screen.findViewById(R.id.share).performClick();
        assertEquals("Listening to Remote Track " + MediaServer.URL + "/audio/track.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        item.title = "";
        // With an empty title, the text falls back to just the URL.
        screen.onContextItemSelected(item(4, 1));
        assertEquals("Listening to " + MediaServer.URL + "/audio/track.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsWithItsIndicatorAndStopSavesThePlaylist() {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh action view stays expanded while the expansion runs and collapses when it
        // ends.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.until(() -> !refresh.isActionViewExpanded(), 10000));
        Host.run();
        assertEquals(PlaylistStatus.SAVED, Audio466830_PlaylistManager.getStatus(screen));

        assertTrue(screen.deleteFile("Audio466830_playlist.json"));
        // Stopping the activity writes the deleted playlist file back.
        Host.activity.stop();
        Host.run();
        assertTrue(screen.getFileStreamPath("Audio466830_playlist.json").exists());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing right now", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowContextMenuOffersPlaybackDownloadAndScreenEntries() {
        List<Integer> groups = contextMenuGroups(1);
        // The groups appear in the order the holder adds them. Row 2 is the stream and lacks group
        // 11.
        assertEquals(List.of(14, 11, 12, 13, 19, 6, 1, 2, 3, 4), groups);
        // a stream has no download entries
        assertFalse(contextMenuGroups(2).contains(11));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run();
        // Groups 16, 17 and 18 appear on row 0 once it is playing.
        assertTrue(contextMenuGroups(0).containsAll(List.of(16, 17, 18)));
    }

    private List<Integer> contextMenuGroups(int position) {
        final List<Integer> groups = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    // Only the four-argument add (group, id, order, title) is recorded. Every call
                    // returns null.
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(menu, holder.itemView, null);
        return groups;
    }

    @Test
    public void pausedTimeBlinksAndStopsVisible() {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run();
        screen.findViewById(R.id.pause).performClick();
        Host.run();
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the current time flips visibility every 500 ms: invisible, then visible,
        // then invisible.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        Host.run();
        // Play makes the time visible again, and it stays visible through 1500 ms.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void timeFormatterEdges() {
        // A negative time shows as "0:00".
        assertEquals("0:00", TimeFormatter.format(-1));
        // 3,599,999 ms is 59 min 59.999 s; the partial second is dropped, giving "59:59".
        assertEquals("59:59", TimeFormatter.format(3599999));
        // 3,605,000 ms is 1 h 0 min 5 s; the hour form pads minutes to two digits.
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
