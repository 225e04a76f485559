/*
 * Loader callbacks that hold back each finished result until the subclass's isWait returns false,
 * then pass it to onLoadFinished(T) on the main thread. The framework callback starts an AsyncTask
 * that polls isWait in a tight loop, so isWait must eventually return false and must be callable
 * from a background thread.
 */
package com.cynorio.ui.loader;

import android.os.AsyncTask;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public abstract class WaitingLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Busy-wait in the background until the subclass allows delivery
                while (isWait());
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                onLoadFinished(data);
            }
        }.execute();
    }

    public abstract boolean isWait();

    /**
     * Does nothing by default; subclasses override it to receive the data once waiting ends.
     */
    public void onLoadFinished(T data) {

    }

    @Override
    public void onLoaderReset(Loader<T> loader) {

    }
}
