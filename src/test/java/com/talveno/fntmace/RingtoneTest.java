/*
 * Takes a track from the screen's context menu (group 2) and checks how it becomes the
 * notification sound. For an asset, the flow is copy into the public notifications folder, insert
 * one row into MediaStoreStandIn, registered under the media store authority, then make that row's
 * URI the default notification sound. The refusals covered are a stream, removed storage and a
 * declined write-settings dialog, each with nothing broadcast and no row written. The setup mounts
 * storage, grants storage and write-settings access and registers the provider before the screen
 * launches, and single tests then take one of these away.
 */
package com.talveno.fntmace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Notification sound from a track (context group 2): the copy, its media store row and the
 * default, then the refusals the screen checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Broadcasts from SetRingtoneService. nothingSent() checks both, so success and failure alike
     * count as "sent".
     */
    private static final String RINGTONE_SET = "com.talveno.fntmace.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.talveno.fntmace.SetRingtoneService.ERROR";
    // rows of the shipped track list
    private static final int ASSET_ROW = 0;
    private static final int STREAM_ROW = 2;

    private Application app;
    private Audio466830 activity;
    private MediaStoreStandIn mediaStore;

    /**
     * The host's media store: keeps the inserted rows, row n answering as its table's URI + "/n".
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted values in arrival order; the tests read them back to check the row the app
         * wrote.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so ids start at 1. The first insert answers
            // as uri + "/1", which is the default URI the asset test expects.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Delete, query and update do nothing, so only the inserts made during a test are
            // recorded.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Storage mounted, storage permission granted and write settings allowed make the success
        // path the default; single tests undo one of these.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        // Registered before launch so that the app's media store inserts reach this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        activity = Host.launch();
    }

    /**
     * Settings.System.canWrite answers from the WRITE_SETTINGS app op.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void notificationSound(int row) {
        RoboMenuItem item = new RoboMenuItem(activity);
        item.setGroupId(2);
        // Group 2 picks the notification-sound entry, and the item id picks the row, the same as
        // choosing it from the row's context menu.
        item.setItemId(row);
        activity.onContextItemSelected(item);
        Host.run();
    }

    private static boolean nothingSent() {
        return Host.broadcasts(RINGTONE_SET).isEmpty() && Host.broadcasts(ERROR).isEmpty();
    }

    private String refusal(int resId) {
        // A refusal toast is its resource text filled in with the label of the notification-sound
        // entry.
        return activity.getString(resId, activity.getString(R.string.notification_sound));
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        notificationSound(ASSET_ROW);
        // Waits up to 10 s for either broadcast, then requires that it was RINGTONE_SET, exactly
        // once.
        assertTrue(Host.until(() -> !nothingSent(), 10000));
        assertEquals(1, Host.broadcasts(RINGTONE_SET).size());

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "silence.wav");
        assertTrue(copy.isFile());
        try (InputStream asset = app.getAssets().open("silence.wav")) {
            // The copy takes the asset's file name and must have the asset's length.
            assertEquals(asset.available(), copy.length());
        }

        assertEquals(1, mediaStore.rows.size());
        ContentValues values = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.Audio.Media.DATA));
        assertEquals("Quiet Minute", values.getAsString(MediaStore.Audio.Media.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // IS_RINGTONE must be written as an explicit false, not just left out.
        assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

        // The default notification sound must be the URI returned for the first insert,
        // EXTERNAL_CONTENT_URI + "/1".
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void streamIsRefused() {
        notificationSound(STREAM_ROW);
        assertEquals(refusal(R.string.unable_to_set_live_stream), ShadowToast.getTextOfLatestToast());
        assertTrue(nothingSent());
    }

    @Test
    public void missingExternalStorageIsRefused() {
        // Overrides the mounted state set in setUp before the entry is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        notificationSound(ASSET_ROW);
        assertEquals(refusal(R.string.unable_to_set_no_external_storage), ShadowToast.getTextOfLatestToast());
        assertTrue(nothingSent());
    }

    @Test
    public void declinedWriteSettingsDialogSetsNothing() {
        allowWriteSettings(false);
        notificationSound(ASSET_ROW);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click handlers posted to the main looper, then the app's queued work.
        shadowOf(Looper.getMainLooper()).idle();
        Host.run();
        assertTrue(!dialog.isShowing());
        // No activity started: declining does not open the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(nothingSent());
        assertTrue(mediaStore.rows.isEmpty());
    }
}
