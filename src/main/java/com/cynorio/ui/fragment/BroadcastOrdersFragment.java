/*
 * Lists the locally stored orders for one tab, loaded through a loader keyed by the tab id and
 * grouped under date headers. Depending on the tab's sort setting, the orders are first sorted by
 * distance from the driver or from the current order's destination. The list is shown only while
 * the session flag in the app preferences is set. setAdapterEnabled re-reads that flag in
 * onActivityCreated, in onStart and whenever the flag's key changes. The filter button opens the
 * tab's filter settings, and its icon reflects whether filtering is enabled.
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.location.LocationUtils;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.adapter.OrdersAdapter;
import com.cynorio.ui.listItemTemplate.Connectable;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BroadcastOrdersFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAB_ID_ARG = "tab_id_arg";
    public static final String TAB_NAME_ARG = "tab_name_arg";

    /**
     * Per-tab preferences file chosen by tabId; onResume reads "pref_filter_enable" from it to
     * pick the filter icon.
     */
    private SharedPreferences preferences;

    private final DateFormat dateFormat = TimeUtils.getDateFormat();

    private OrdersAdapter ordersAdapter;
    /**
     * Empty list handed to the adapter at creation; fetchData builds a separate local list and
     * passes it through setData.
     */
    private List<Connectable> list = new ArrayList<>();

    private ImageButton filtersButton;

    /**
     * Mirror of the session-opened preference, taken in setAdapterEnabled; while false, fetchData
     * leaves the adapter reset.
     */
    private boolean enabled;

    /**
     * Stays 0 when no arguments were supplied, which then selects tab 0's preferences and loader.
     */
    private int tabId;

    private View.OnClickListener filtersButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            // The tab name is read from the arguments at click time, while the id comes from the
            // field set in onCreate.
            if (getArguments() != null) {
                String tabName = getArguments().getString(BroadcastOrdersFragment.TAB_NAME_ARG);
                BroadcastFilterSettingsActivity.start(getActivity(), tabId, tabName);
            }
        }
    };

    /**
     * Tab id and name travel in the arguments bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static BroadcastOrdersFragment newInstance(int tabId, String tabName) {
        BroadcastOrdersFragment broadcastOrdersFragment = new BroadcastOrdersFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(BroadcastOrdersFragment.TAB_ID_ARG, tabId);
        arguments.putString(BroadcastOrdersFragment.TAB_NAME_ARG, tabName);
        broadcastOrdersFragment.setArguments(arguments);
        return broadcastOrdersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabId = getArguments().getInt(TAB_ID_ARG);
        }
        // tabId must be read first because the preferences file name is derived from it.
        preferences = getContext().getSharedPreferences(FilterPreferences.getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the session is open, setAdapterEnabled already calls loadOrders. initLoader with
        // the same id reuses the existing loader, so the second call does not start a second one.
        setAdapterEnabled();
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the icon matches any change made in the filter settings
        // activity.
        filtersButton.setImageResource(preferences.getBoolean("pref_filter_enable", false) ? R.drawable.ic_filter_on : R.drawable.ic_filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcast_orders, container, false);
        filtersButton = view.findViewById(R.id.broadcast_button_filters);
        filtersButton.setOnClickListener(filtersButtonClickListener);
        // Shown only if at least one of the destination, price or radius filters is enabled for
        // this tab.
        filtersButton.setVisibility(isShowFilterButton() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.broadcast_orders_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(app.getApplicationContext()));
        ordersAdapter = new OrdersAdapter(getContext(), list, tabId, getFragmentManager());
        ordersAdapter.setOnOrderClickListener(new OrdersAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(Order order) {
                showOrder(order);
            }
        });
        recyclerView.setAdapter(ordersAdapter);
        return view;
    }

    private void loadOrders() {
        // The loader id is the tab id, so each tab keeps its own loader and query.
        LoaderManager.getInstance(this).initLoader(tabId, null, new LoaderManager.LoaderCallbacks<List<Order>>() {
            @Override
            public Loader<List<Order>> onCreateLoader(int tabId, Bundle bundle) {
                return new ModelLoader<>(getActivity(), Order.getOrdersByTabQuery(tabId));
            }

            @Override
            public void onLoadFinished(Loader<List<Order>> loader, List<Order> orders) {
                FilterPreferences filterPreferences = new FilterPreferences(app, tabId);
                final Location location = app.getLocationManager().getLastLocation();
                // Sort value 1 orders by distance from the last known location. Sort value 2
                // orders by distance from the current order's destination. Any other value, or no
                // known location, keeps the loader's order.
                if (location != null && filterPreferences.getSort() == 1){
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();

                    Collections.sort(orders, new Comparator<Order>() {
                        @Override
                        public int compare(final Order object1, final Order object2) {
                            // Distances are compared as exact values.
                            return Double.compare(LocationUtils.distanceBetween(latitude, longitude, object1.lat, object1.lng), LocationUtils.distanceBetween(latitude, longitude, object2.lat, object2.lng));
                        }
                    });

                } else if (location != null && filterPreferences.getSort() ==2){
                    Order order = Order.getCurrentOrder();
                    // A destination with both coordinates 0 counts as unset, so the driver's last
                    // location is used instead; a destination of 0 latitude and 5 longitude is
                    // still used as given.
                    final double desc_latitude = order != null && (order.destinationLat != 0 || order.destinationLng != 0) ? order.destinationLat : location.getLatitude();
                    if (order != null && order.destinationLat > 0) {
                        System.out.println(desc_latitude);
                    }
                    final double desc_longitude = order != null && (order.destinationLat != 0 || order.destinationLng != 0) ? order.destinationLng : location.getLongitude();
                    if (order != null && order.destinationLng > 0) {
                        System.out.println(desc_longitude);
                    }

                    Collections.sort(orders, new Comparator<Order>() {
                        @Override
                        public int compare(final Order object1, final Order object2) {
                            return Double.compare(LocationUtils.distanceBetween(desc_latitude, desc_longitude, object1.lat, object1.lng), LocationUtils.distanceBetween(desc_latitude, desc_longitude, object2.lat, object2.lng));
                        }
                    });
                }
                fetchData(orders);
            }

            @Override
            public void onLoaderReset(Loader<List<Order>> loader) {

            }
        });
    }

    private boolean isShowFilterButton() {
        FilterPreferences filterPreferences = new FilterPreferences(app, tabId);
        return filterPreferences.isDestionationFilterEnabled() ||
                filterPreferences.isPriceFilterEnabled() ||
                filterPreferences.isRadiusFilterEnabled();
    }

    /**
     * Rebuilds the adapter data with a header before the first order and before every order whose
     * date differs, as isFirstDateAfter decides for each consecutive pair. An empty list, or a
     * closed session, leaves the adapter reset.
     */
    private void fetchData(List<Order> objects) {
        ordersAdapter.resetData();
        if (enabled && !objects.isEmpty()) {
            List<Connectable> list = new ArrayList<>();
            list.add(new Header(dateFormat.format(objects.get(0).date)));
            list.add(objects.get(0));
            for (int i = 1; i < objects.size(); i++) {
                if (TimeUtils.isFirstDateAfter(objects.get(i - 1).date, objects.get(i).date)) {
                    list.add(new Header(dateFormat.format(objects.get(i).date)));
                }
                list.add(objects.get(i));
            }
            ordersAdapter.setData(list);
        }
    }


    public void showOrder(Order order) {

        // With a current order saved (id above 0), a new-state order can be opened only while that
        // current order is in the on-route state.
        if(app.getPreferences().getCurrentOrderId() > 0 && order != null && order.isNewState()){
            Order currentOrder = Order.get(app.getPreferences().getCurrentOrderId());
            if (!currentOrder.isOnRouteState()) {
                Utils.makeToast(getActivity(), getString(R.string.order_reservation_warning));;
                return;
            }
        }

        // The order's acceptable flag is checked second, so the reservation warning takes
        // precedence when both apply.
        if(order != null && !order.acceptable){
            Utils.makeToast(getActivity(), getString(R.string.order_accept_not_allowed));;
            return;
        }
        // A null order opens nothing.
        if (order != null) {
            AcceptOrderActivity.start(app, order.orderId);
        }
    }

    /**
     * ordersAdapter is null until the view has been created, so a change to the session flag made
     * before then only takes effect later, through onActivityCreated. An opened session shows the
     * stored orders again.
     */
    private void setAdapterEnabled() {
        if (ordersAdapter != null) {
            enabled = app.getPreferences().isSessionOpened();
            if (!enabled) {
                ordersAdapter.resetData();
            } else {
                loadOrders();
            }
        }
    }

    /**
     * Exposes the session state last read by setAdapterEnabled, not a fresh read of the
     * preference.
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only listens between onStart and onStop, so session changes made while stopped are
        // read here.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setAdapterEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no change events are delivered while the
        // fragment is stopped.
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the session flag matters here; filter changes are picked up through the loader and
        // onResume instead.
        if (key.equals("pref_is_session_opened")) {
            setAdapterEnabled();
        }
    }
}
