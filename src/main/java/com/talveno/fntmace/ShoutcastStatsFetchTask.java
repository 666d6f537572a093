package com.talveno.fntmace;

/**
 * Runs TrackInfoLoader for one stream URL on the worker thread and hands its answers to the
 * callback on the main thread, in the loader's order: the error, when there was one, then the
 * info.
 */
public class ShoutcastStatsFetchTask extends TrackInfoTask<String, StreamInfo> {
    private final TrackInfoLoader.Callback callback;
    /**
     * Set on the worker thread; AsyncTask makes them visible to onPostExecute.
     */
    private boolean failed;
    private String errorUrl;
    private int errorCode;

    public ShoutcastStatsFetchTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        final StreamInfo[] loaded = new StreamInfo[1];
        TrackInfoLoader.load(urls[0], new TrackInfoLoader.Callback() {
            @Override
            public void onLoaded(StreamInfo info) {
                loaded[0] = info;
            }

            @Override
            public void onError(String streamUrl, int httpConnectionCode) {
                failed = true;
                errorUrl = streamUrl;
                errorCode = httpConnectionCode;
            }
        });
        return loaded[0];
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (failed) {
            callback.onError(errorUrl, errorCode);
        }
        callback.onLoaded(info);
    }
}
