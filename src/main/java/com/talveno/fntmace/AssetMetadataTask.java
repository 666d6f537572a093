package com.talveno.fntmace;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags on the worker thread and closes its descriptor; the callback gets them on
 * the main thread.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsCallback callback;

    public AssetMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails trackDetails) {
        callback.onTrackDetails(trackDetails);
    }
}
