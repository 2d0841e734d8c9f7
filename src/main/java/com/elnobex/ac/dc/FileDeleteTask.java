/*
 * Deletes only the first path passed to execute, on AsyncTask's background thread, and hands
 * File.delete's result to the callback on the main thread; a missing file gives false.
 */
package com.elnobex.ac.dc;

import android.os.AsyncTask;

import java.io.File;

/** Удаление файла в фоновом потоке; результат передаётся в главный поток. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) { this.callback = callback; }

    @Override protected Boolean doInBackground(String... paths) { return new File(paths[0]).delete(); }

    @Override protected void onPostExecute(Boolean result) { callback.onResult(result); }
}
