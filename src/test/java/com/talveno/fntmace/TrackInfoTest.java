package com.talveno.fntmace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Track info (context group 6): Shoutcast stats for a stream, tags for an asset, a server without
 * a stats page remembered, and the loader's error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    // rows of the shipped track list
    private static final int ASSET_ROW = 0;
    private static final int STREAM_ROW = 2;

    private Audio466830 activity;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        Host.start();
        activity = Host.launch();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Picks "Track info" for a row as the context menu does, and waits for the info dialog.
     */
    private Dialog trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(activity);
        item.setGroupId(6);
        item.setItemId(row);
        activity.onContextItemSelected(item);
        assertTrue(Host.until(() -> activity.showingTrackInfo, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void streamShowsShoutcastStats() throws Exception {
        // a listener held on the stream, counted by the server before the stats are read
        try (Socket listener = new Socket("127.0.0.1", MediaServer.PORT)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            listener.getInputStream().read();
            int current = MediaServer.currentListeners();
            assertTrue(current >= 1);
            Dialog dialog = trackInfo(STREAM_ROW);
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
            String listeners = activity.getString(R.string.metadata_current_listeners, current, 0);
            assertTrue(stats, stats.contains(listeners.substring(0, listeners.indexOf('(') + 1)));
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, 100)));
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
            String title = text(dialog, R.id.title_text);
            assertTrue(title, title.startsWith("Live Stream") && title.endsWith(MediaServer.SONG_TITLE));
            assertNull(activity.lastBadStatsUrl);
        }
    }

    @Test
    public void assetShowsItsTags() {
        // every descriptor the retriever gets stands for the asset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silences");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(ASSET_ROW);
        assertEquals("Quiet Band", text(dialog, R.id.artist_text));
        assertEquals("Silences", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("Quiet Minute", text(dialog, R.id.title_text));
        // the web address in the description becomes a link once the dialog shows it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((TextView) dialog.findViewById(R.id.description_text)).getUrls().length);
    }

    @Test
    public void serverWithoutStatsPageIsNotAskedAgain() {
        String url = MediaServer.URL + "/nostats/stream";
        AudioItem item = new AudioItem("No Stats", "", url, PlayerType.STREAM);
        // as the context entry does: the item waits, then the progress dialog starts the fetch
        activity.pendingTrackInfoItem = item;
        activity.showDialog(3);
        assertTrue(Host.until(() -> activity.showingTrackInfo, 10000));
        assertEquals(url, activity.lastBadStatsUrl);
        assertEquals("", activity.trackInfoShoutcast);

        activity.showingTrackInfo = false;
        activity.pendingTrackInfoItem = item;
        activity.showDialog(3);
        // no task: the dialog comes from the main looper alone
        assertNull(activity.infoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.showingTrackInfo);
        assertEquals("No Stats", activity.trackInfoTitle);
    }

    /**
     * The loader's calls, in order: for an error its html and code, then the info.
     */
    private static List<Object> load(String streamUrl) {
        final List<Object> calls = new ArrayList<>();
        TrackInfoLoader.load(streamUrl, new TrackInfoLoader.Callback() {
            @Override
            public void onLoaded(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String html, int httpConnectionCode) {
                calls.add(html);
                calls.add(httpConnectionCode);
            }
        });
        return calls;
    }

    @Test
    public void loaderErrorCodes() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String noAnswer = "http://127.0.0.1:" + closedPort + "/stream";
        assertEquals(Arrays.asList(noAnswer, -1, StreamInfo.empty()), load(noAnswer));
        String missing = MediaServer.URL + "/missing/stream";
        assertEquals(Arrays.asList(missing, 404, StreamInfo.empty()), load(missing));
    }
}
