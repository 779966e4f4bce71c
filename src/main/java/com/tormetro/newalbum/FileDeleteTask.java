/*
 * Each execute deletes every given path in order, and with no paths at all the result is true.
 */
package com.tormetro.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells its callback on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            File file = new File(path);

            // A missing file counts as deleted. Only a file that exists but cannot be removed
            // makes the result false, and the loop still goes on to the rest.
            if (file.exists() && !file.delete())
                deleted = false;
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback turns the task into fire-and-forget.
        if (callback != null)
            callback.onDeleteResult(deleted);
    }
}
