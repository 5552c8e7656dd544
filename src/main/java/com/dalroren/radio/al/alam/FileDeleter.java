/*
 * Call execute with the paths: doInBackground tries each one and onPostExecute hands the combined
 * result to the listener, which may be null.
 */
package com.dalroren.radio.al.alam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether every
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Told the outcome of a deletion.
     */
    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; one failed delete makes the result false, and the
            // loop still tries the rest.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
