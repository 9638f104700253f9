package com.valviren.sarwendahibundaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, and hands the result to the
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onResult(result);
    }
}
