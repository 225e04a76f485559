/*
 * Lists the reserved and current orders read by a loader from the local order query for one tab,
 * with a date header before the first order and wherever the date moves on. Tapping an order opens
 * the order screen only while a work session is open. That state is held in enabled, which is read
 * from shared preferences in onActivityCreated and onStart and again whenever
 * "pref_is_session_opened" changes while the fragment is started. An order with no destinations
 * also has an order-details packet sent over the client before its screen opens.
 */
package com.cynorio.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.packet.OrderDetailsPacket;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.adapter.OrdersAdapter;
import com.cynorio.ui.listItemTemplate.Connectable;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReservedOrdersFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument key for the tab number that newInstance stores and onCreateView hands to the
     * adapter.
     */
    private static final String TAB_ID = "TAB_ID";
    private OrdersAdapter ordersAdapter;
    /**
     * Copy of the session-open preference that goToOrder checks before opening an order.
     */
    private boolean enabled;
    private final DateFormat dateFormat = TimeUtils.getDateFormat();
    /**
     * Given to the adapter at construction; fetchData builds a separate local list and passes it
     * through setData.
     */
    private final List<Connectable> list = new ArrayList<>();

    /**
     * Builds the fragment with its tab number in the arguments, where onCreateView expects to find
     * it.
     */
    public static ReservedOrdersFragment newInstance(int tabNumber) {
        Bundle args = new Bundle();
        args.putInt(TAB_ID, tabNumber);
        ReservedOrdersFragment reservedOrdersFragment = new ReservedOrdersFragment();
        reservedOrdersFragment.setArguments(args);
        return reservedOrdersFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening only between onStart and onStop, so a session change while stopped is read
        // here.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Reads the preference again because changes made while the fragment was stopped were not
        // heard.
        setAdapterEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has run by now, so ordersAdapter exists and setAdapterEnabled actually
        // reads the preference.
        setAdapterEnabled();
        initLoader();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int tabId = getArguments().getInt(TAB_ID);
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(app.getApplicationContext()));
        ordersAdapter = new OrdersAdapter(getContext(), list, tabId, getFragmentManager());
        ordersAdapter.setOnOrderClickListener(new OrdersAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(Order order) {
                goToOrder(order);
            }
        });
        recyclerView.setAdapter(ordersAdapter);
        return view;
    }

    private void initLoader() {
        // Loader id 0 under this fragment; when a loader with that id already exists,
        // LoaderManager reuses it instead of creating a new one.
        LoaderManager.getInstance(this)
                .initLoader(0, null, new LoaderManager.LoaderCallbacks<List<Order>>() {

                    @NonNull
                    @Override
                    public Loader<List<Order>> onCreateLoader(int id, @Nullable Bundle args) {
                        return new OrdersLoader(ReservedOrdersFragment.this.getActivity(),
                                Order.getReservedAndCurrentOrdersQuery());
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> orders) {
                        // Each load result rebuilds the whole list.
                        fetchData(orders);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<List<Order>> loader) {
                    }
                });
    }

    private void fetchData(List<Order> orders) {
        // The adapter is reset first, so an empty result leaves it with no rows.
        ordersAdapter.resetData();
        if (!orders.isEmpty()) {
            List<Connectable> list = new ArrayList<>();
            list.add(new Header(dateFormat.format(orders.get(0).date)));
            list.add(orders.get(0));
            for (int i = 1; i < orders.size(); i++) {
                // A new header is added when isFirstDateAfter reports that the previous order's
                // date is after this one's.
                if (TimeUtils.isFirstDateAfter(orders.get(i - 1).date, orders.get(i).date)) {
                    list.add(new Header(dateFormat.format(orders.get(i).date)));
                }
                list.add(orders.get(i));
            }
            ordersAdapter.setData(list);
        }
    }

    private void goToOrder(Order order) {
        if (isEnabled()) {
            // The details packet is sent only for an order with no destinations, and the order
            // screen opens either way.
            if (order.destinations().isEmpty()) {
                app.getClient().send(new OrderDetailsPacket(order.orderId));
            }
            Intent intent = new Intent(getActivity(), OrderActivity.class);
            // Passes the order's getId value, not its orderId, under "extra_order_id".
            intent.putExtra("extra_order_id", order.getId());
            startActivity(intent);
        } else {
            Utils.makeToast(getActivity(), getString(R.string.open_session_to_perform_action));
        }
    }

    private void setAdapterEnabled() {
        // Does nothing until onCreateView has made the adapter, so before then enabled stays false
        // and taps show the toast.
        if (ordersAdapter != null) {
            enabled = app.getPreferences().isSessionOpened();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the session-open key matters; other preference changes are ignored.
        if ("pref_is_session_opened".equals(key)) {
            setAdapterEnabled();
        }
    }
}
