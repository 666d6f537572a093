package com.talveno.fntmace;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies its audio into
 * the shared folder for that kind of sound on external storage, registers the copy with the media
 * store as that kind and makes it the default for the type. The screen has already checked the
 * write-settings and storage permissions. Answers with the local broadcast RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.talveno.fntmace.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX.concat("AUDIO_ITEM");
    private static final String EXTRA_AUDIO_FOLDER = PREFIX.concat("AUDIO_FOLDER");
    private static final String EXTRA_RINGTONE_TYPE = PREFIX.concat("RINGTONE_TYPE");
    private static final String BROADCAST_RINGTONE_SET = PREFIX.concat("RINGTONE_SET");
    private static final String BROADCAST_ERROR = PREFIX.concat("ERROR");

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String result = BROADCAST_ERROR;
        try {
            // a live stream never ends, so there is nothing to copy
            if (item != null && item.url != null && !item.playerType.isStream()) {
                File file = copyAudio(item, audioFolder, type);
                Uri uri = register(file, item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies an asset (with the audio folder in front when set, e.g. "audio/a.mp3") or a remote
     * file into Ringtones, Notifications or Alarms on external storage, under the URL's file
     * name; an older copy of the same name is replaced.
     */
    private File copyAudio(AudioItem item, String audioFolder, int type) throws IOException {
        String folder;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                folder = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String fileName = Uri.parse(item.url).getLastPathSegment();
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        if (fileName == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Cannot copy " + item.url + " to " + directory);
        }

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            String audioUri = item.url;
            if (audioFolder != null && !"".equals(audioFolder)) {
                audioUri = audioFolder + "/" + audioUri;
            }
            in = getAssets().open(audioUri);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            in = connection.getInputStream();
        }

        File file = new File(directory, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Adds the copy to the media store as a sound of the given type only, in place of any row
     * already kept for that path, and returns its content URI.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, (title == null || title.length() == 0) ? file.getName() : title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
