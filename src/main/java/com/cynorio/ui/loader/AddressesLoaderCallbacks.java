/*
 * Loader callbacks that run a given ActiveAndroid query in the background and push the resulting
 * addresses into a shared adapter. onCreateLoader wraps the stored From query in a ModelLoader for
 * any loader id and ignores the args bundle. When loading finishes, the new list replaces the
 * adapter's data and the adapter is told to redraw. Reset does nothing, so the adapter keeps
 * showing its last data.
 */
package com.cynorio.ui.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.db.Address;

import java.util.List;

public class AddressesLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Address>> {

    private Context mContext;
    private ModelAdapter<Address> mAddressesAdapter;
    private From mFrom;

    public AddressesLoaderCallbacks(Context context, ModelAdapter<Address> addressesAdapter, From from) {
        mContext = context;
        mAddressesAdapter = addressesAdapter;
        mFrom = from;
    }

    @NonNull
    @Override
    public Loader<List<Address>> onCreateLoader(int id, @Nullable Bundle args) {
        return new ModelLoader<>(mContext, mFrom);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Address>> loader, List<Address> data) {
        mAddressesAdapter.setData(data);
        mAddressesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Address>> loader) {

    }
}
