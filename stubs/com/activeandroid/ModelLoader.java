/*
 * Stand-in for ActiveAndroid's ModelLoader (no registry serves ActiveAndroid): an androidx
 * AsyncTaskLoader that runs a From query and runs it again whenever its table changes. Written for
 * this app from its call sites.
 */
package com.activeandroid;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import com.activeandroid.query.From;

import java.util.List;

/**
 * Loads {@code from.execute()} in the background. The result is kept and handed out again on
 * start; a change notice for the FROM table's class (save(), delete(), notifyChanged) reloads it.
 */
public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> {
    private final From mFrom;
    private List<T> mResult;
    private DataSetObserver mObserver;

    public ModelLoader(Context context, From from) {
        super(context);
        mFrom = from;
    }

    @Override
    public List<T> loadInBackground() {
        return mFrom.execute();
    }

    @Override
    public void deliverResult(List<T> result) {
        if (isReset()) {
            return;
        }
        mResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (mObserver == null) {
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Notices come from whatever thread saved; the loader wants the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onContentChanged();
                        }
                    });
                }
            };
            Model.registerDataSetObserver(mFrom.getType(), mObserver);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
        if (mObserver != null) {
            Model.unregisterDataSetObserver(mFrom.getType(), mObserver);
            mObserver = null;
        }
    }
}
