/*
 * Shows every stored parking in a list whose header holds a drivers count and a panel of driver
 * parkings, fed by four loaders on this fragment's LoaderManager. Two ParkingsAdapter instances
 * split the data: one for the main list and one for the header panel, while a shared
 * parking-to-info map is pushed into both. onCreateView must run first because it inflates the
 * header and finds every view the later steps use. Clicks open a parking dialog only while a
 * session is open, a flag kept in step with shared preferences between onStart and onStop.
 */
package com.cynorio.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.ui.adapter.ParkingsAdapter;
import com.cynorio.ui.fragment.dialog.ParkingDialogFragment;
import com.cynorio.ui.loader.DriverParkingsLoader;
import com.cynorio.ui.loader.DriversLoader;
import com.cynorio.ui.view.DriverParkingsView;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParkingsFragment extends BaseListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Loader ids must differ from each other, because initLoader reuses any existing loader
     * registered under the same id instead of creating a new one.
     */
    private static final int PARKINGS_LOADER = 1;
    private static final int PARKINGS_DRIVERS_LOADER = 2;
    private static final int DRIVERS_COUNT_LOADER = 3;
    private static final int DRIVER_PARKINGS_LOADER = 4;

    private ParkingsAdapter mParkingsAdapter;
    private ParkingsAdapter mDriverParkingsAdapter;
    /**
     * Cached session-opened flag that gates onParkingClick; it stays false until setListEnabled
     * first runs after the adapters exist.
     */
    private boolean mEnabled;
    private TextView mDriversCountTextView;
    private View mDriverParkingsDividerView;
    private NestedScrollView nestedScrollView;
    private LinearLayout mDriverParkingsLayout;
    private DriverParkingsView mDriverParkingsView;

    private View header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute menu items; the drivers loader later calls
        // invalidateOptionsMenu so the menu is rebuilt with fresh data.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParkingsAdapter = new ParkingsAdapter(getActivity(), new ArrayList<>());
        mDriverParkingsAdapter = new ParkingsAdapter(getActivity(), new ArrayList<>());
        // Called only after mParkingsAdapter is assigned, because setListEnabled does nothing
        // while that adapter is still null.
        setListEnabled();
        // Clears any adapter so the header is added before the real adapter is set; ListView then
        // wraps the adapter to show the header.
        setListAdapter(null);

        // The header is passed as not selectable, and it shifts list positions by one, which is
        // why click handling works from the item id and not the position.
        getListView().addHeaderView(header, null, false);
        setListAdapter(mParkingsAdapter);

        mDriverParkingsView.setAdapter(mDriverParkingsAdapter);

        // The four loaders finish asynchronously and in any order, so the adapters hold the list
        // and the drivers map separately and redraw on each update.
        initParkingsLoader();
        initDriverParkingsLoader();
        initParkingsDriversLoader();
        initDriversCountLoader();
    }

    @Override
    public void onStart() {
        // The listener lives from onStart to onStop only, so a session change made while stopped
        // is read here.
        super.onStart();
        app.getPreferences().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        setListEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getPreferences().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The guard skips updates until onActivityCreated has built the adapters; after that, onStart
     * and preference changes refresh the flag.
     */
    private void setListEnabled() {
        if (mParkingsAdapter != null)
            mEnabled = app.getPreferences().isSessionOpened();
    }

    public void initParkingsLoader() {
        LoaderManager.getInstance(this).initLoader(PARKINGS_LOADER, null,
                new LoaderManager.LoaderCallbacks<List<Parking>>() {

                    @Override
                    public Loader<List<Parking>> onCreateLoader(int arg0, Bundle arg1) {
                        // Loads all Parking rows with no filter; the adapter receives them in
                        // whatever order the query returns.
                        return new ModelLoader<>(getActivity(), new Select()
                                .from(Parking.class));
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Parking>> arg0) {
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Parking>> arg0,
                                               List<Parking> data) {
                        mParkingsAdapter.setData(data);
                        mParkingsAdapter.notifyDataSetChanged();

                        // The panel's visibility is read from preferences on each finished load,
                        // so a change to that setting only shows after the parkings load again.
                        nestedScrollView.setVisibility(
                                app.getPreferences().isShowDriverParkings() ? View.VISIBLE : View.GONE);
                        mDriverParkingsLayout.setVisibility(
                                app.getPreferences().isShowDriverParkings() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    public void initDriverParkingsLoader() {
        LoaderManager.getInstance(this).initLoader(DRIVER_PARKINGS_LOADER, null,
                new LoaderManager.LoaderCallbacks<List<Parking>>() {

                    @Override
                    public Loader<List<Parking>> onCreateLoader(int arg0, Bundle arg1) {
                        return new DriverParkingsLoader(getActivity());
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Parking>> arg0) {
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Parking>> arg0,
                                               List<Parking> data) {
                        // The divider is shown only when at least one driver parking exists; an
                        // empty list hides it.
                        mDriverParkingsDividerView.setVisibility(
                                data.size() > 0 ? View.VISIBLE : View.GONE);

                        mDriverParkingsAdapter.setData(data);
                        mDriverParkingsAdapter.notifyDataSetChanged();
                    }
                });
    }



    public void initParkingsDriversLoader() {
        LoaderManager.getInstance(this).initLoader(PARKINGS_DRIVERS_LOADER, null,
                new LoaderManager.LoaderCallbacks<Map<Integer, Parking.Info>>() {

                    @Override
                    public Loader<Map<Integer, Parking.Info>> onCreateLoader(int arg0, Bundle arg1) {
                        return new DriversLoader(getActivity());
                    }

                    @Override
                    public void onLoaderReset(Loader<Map<Integer, Parking.Info>> arg0) {
                    }

                    @Override
                    public void onLoadFinished(Loader<Map<Integer, Parking.Info>> arg0,
                                               Map<Integer, Parking.Info> data) {
                        // Both adapters get the same map so the main list and the header panel
                        // show the same per-parking driver info.
                        mParkingsAdapter.setParkingDriversMap(data);
                        mParkingsAdapter.notifyDataSetChanged();

                        mDriverParkingsAdapter.setParkingDriversMap(data);
                        mDriverParkingsAdapter.notifyDataSetChanged();

                        // The activity can be null if the result arrives while the fragment is
                        // detached, so the menu refresh is skipped then.
                        if (getActivity() != null)
                            getActivity().invalidateOptionsMenu();
                    }
                });
    }

    public void initDriversCountLoader() {
        // The count row is made visible before loading starts; its text keeps the layout's value
        // until the first result arrives.
        header.findViewById(R.id.parkings_LinearLayout_drivers_count).setVisibility(View.VISIBLE);
        LoaderManager.getInstance(this).initLoader(DRIVERS_COUNT_LOADER, null,
                new LoaderManager.LoaderCallbacks<List<DriverParking>>() {

                    @Override
                    public Loader<List<DriverParking>> onCreateLoader(int arg0, Bundle arg1) {
                        return new ModelLoader<>(getActivity(), DriverParking.getParksCountQuery());
                    }

                    @Override
                    public void onLoaderReset(Loader<List<DriverParking>> arg0) {
                    }

                    @Override
                    public void onLoadFinished(Loader<List<DriverParking>> arg0,
                                               List<DriverParking> data) {
                        // The count is the number of rows the parks-count query returns, for
                        // example three rows give "3", and a null result shows "0".
                        mDriversCountTextView.setText(data != null ? String.valueOf(data.size()) : "0");
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle arg2) {

        // Inflated against the container but not attached; it joins the list only through
        // addHeaderView in onActivityCreated.
        header = inflater.inflate(R.layout.list_header_parkings, container, false);
        mDriversCountTextView = header.findViewById(R.id.parkings_textView_drivers_count);
        mDriverParkingsDividerView = header.findViewById(R.id.parkings_View_divider);

        nestedScrollView = header.findViewById(R.id.parkings_nested_scroll_view);

        mDriverParkingsLayout = header.findViewById(R.id.parkings_LinearLayout_driver_parkings);

        mDriverParkingsView = header.findViewById(R.id.parkings_DriverParkingsView);
        // Clicks in the header panel go straight to onParkingClick, bypassing the
        // isDriverCanCheckInParkings check that main-list clicks go through.
        mDriverParkingsView.setClickListener(this::onParkingClick);

        // The base class builds the list view itself; the header is not part of it until
        // addHeaderView.
        return super.onCreateView(inflater, container, arg2);
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // Main-list taps are ignored unless drivers may check in to parkings; the id comes from
        // the adapter, so the header offset does not matter.
        if (app.getPreferences().isDriverCanCheckInParkings()) {
            onParkingClick(id);
        }
    }

    private void onParkingClick(long id) {
        // With no open session a toast asks the user to open one; the dialog is also skipped if
        // the fragment has no activity.
        if (mEnabled) {
            if (getActivity() != null)
                ParkingDialogFragment.show(getActivity(), id);
        } else {
            Utils.makeToast(getActivity(), getString(R.string.open_session_to_perform_action));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the session key updates the cached flag; every other preference change is ignored
        // here.
        if ("pref_is_session_opened".equals(key)) {
            setListEnabled();
        }
    }
}
