package com.talveno.fntmace;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL on the worker thread; the callback gets them on
 * the main thread.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsCallback callback;

    public StreamMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the form with headers is the one that accepts a remote URL
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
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
