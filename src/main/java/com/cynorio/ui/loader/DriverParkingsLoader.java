package com.cynorio.ui.loader;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.activeandroid.Model;
import com.cynorio.App;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;

import java.util.List;

/**
 * Loads the parkings the logged-in driver (matched by the login call sign) stands on, and reloads
 * whenever DriverParking rows change.
 */
public class DriverParkingsLoader extends AsyncTaskLoader<List<Parking>> {
    private List<Parking> mResults;
    private DataSetObserver mDataSetObserver;

    public DriverParkingsLoader(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public List<Parking> loadInBackground() {
        // This runs on a worker thread. The login is read on each load, so a reload after a login
        // change queries the new call sign.
        final App app = (App) getContext().getApplicationContext();
        return Parking.getDriverParkingsQuery(app.getPreferences().getLogin()).execute();
    }

    @Override
    public void deliverResult(@Nullable List<Parking> results) {
        // Cached even while stopped, so onStartLoading can hand it out again without reloading.
        mResults = results;
        if (isStarted()) {
            super.deliverResult(results);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResults != null) {
            deliverResult(mResults);
        }

        if (mDataSetObserver == null) {
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The change may be reported from any thread; onContentChanged must run on
                    // the main thread.
                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onContentChanged();
                        }
                    });
                }
            };
            // Only DriverParking changes trigger a reload. The observer stays registered through
            // stop and is removed only in onReset.
            Model.registerDataSetObserver(DriverParking.class, mDataSetObserver);
        }

        // A change seen while stopped only sets the content-changed flag, and the next start picks
        // it up here.
        if (takeContentChanged() || mResults == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // The cached result is kept, so the next start delivers it at once.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // The cache is cleared so that a loader started again after reset loads afresh.
        mResults = null;

        if (mDataSetObserver != null) {
            Model.unregisterDataSetObserver(DriverParking.class, mDataSetObserver);
            mDataSetObserver = null;
        }
    }
}
