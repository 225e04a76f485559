/*
 * Loads a map from parking id to a Parking.Info, built from that parking's drivers, on a
 * background thread and keeps it current. The last map is cached in mResults and redelivered on
 * each start. On the first start, an observer on DriverParking changes is registered; it posts
 * onContentChanged to the main thread, which reloads while the loader is started. Reset cancels
 * work, drops the cache and unregisters the observer, so the next start registers a fresh observer
 * and loads again.
 */
package com.cynorio.ui.loader;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.activeandroid.Model;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriversLoader extends AsyncTaskLoader<Map<Integer, Parking.Info>> {
    private Map<Integer, Parking.Info> mResults;
    private DataSetObserver mDataSetObserver;

    public DriversLoader(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public Map<Integer, Parking.Info> loadInBackground() {
        Map<Integer, Parking.Info> map = new HashMap<>();
        List<Parking> parkings = Parking.getAll();
        for (Parking parking : parkings) {
            Parking.Info parkingInfo = new Parking.Info(getContext(), parking.drivers());
            // put overwrites, so if two parkings share a parkingId only the later one's info is
            // kept.
            map.put(parking.parkingId, parkingInfo);
        }
        return map;
    }

    @Override
    public void deliverResult(@Nullable Map<Integer, Parking.Info> results) {
        // The result is cached even while stopped, so onStartLoading can hand it over later
        // without reloading.
        mResults = results;
        if (isStarted()) {
            super.deliverResult(results);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any load still in progress before the cache and the observer are dropped.
        onStopLoading();

        if (mResults != null) {
            mResults.clear();
            mResults = null;
        }

        if (mDataSetObserver != null) {
            Model.unregisterDataSetObserver(DriverParking.class, mDataSetObserver);
            mDataSetObserver = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResults != null) {
            deliverResult(mResults);
        }

        if (mDataSetObserver == null) {
            // Reload on the main thread whenever driver parking data changes
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    Handler handler = new Handler(getContext().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onContentChanged();
                        }
                    });
                }
            };

            Model.registerDataSetObserver(DriverParking.class, mDataSetObserver);
        }

        // Reloads when a change arrived while stopped or when nothing is cached yet; otherwise the
        // cached map delivered above is enough.
        if (takeContentChanged() || mResults == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
