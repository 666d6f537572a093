package com.talveno.fntmace;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback on the main thread whether
 * every one of them is gone. A path whose file does not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once the task has run.
     */
    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0)
                    continue;
                File file = new File(path);
                if (file.exists() && !file.delete())
                    result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onComplete(result != null && result);
    }
}
