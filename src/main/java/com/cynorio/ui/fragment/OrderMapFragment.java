/*
 * Shows an order's pickup and destination addresses as map pins and draws a route between them. A
 * loader fetches the order by id; onLoadFinished shows the distance and passes the pickup followed
 * by the destinations to showObjects, which redraws pins only when that list has changed. The
 * route comes from OrderPathRequest and is requested only while the fragment is user-visible and
 * an order is loaded; a response draws the route, and a failure retries with the next server
 * index. While the fragment is resumed, tapping a pin's balloon opens the navigation dialog for
 * that address.
 */
package com.cynorio.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.OrderPathRequest;
import com.cynorio.ui.fragment.dialog.NavigateDialogFragment;
import com.cynorio.ui.fragment.map.BalloonItemClickListener;
import com.cynorio.ui.fragment.map.Item;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class OrderMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<List<Order>>, BalloonItemClickListener, HttpRequest.OnResponseListener<List<org.osmdroid.util.GeoPoint>> {

    private static final int LOADER_ORDER = 400;

    /**
     * Server index passed to OrderPathRequest; it is advanced after a failure and reset to 0 once
     * updateServerIndex returns -1.
     */
    private int index = 0;

    private long orderId;
    private Order order;

    private TextView distanceTextView;

    private Drawable mapPinRed;
    private Drawable mapPinGreen;

    /**
     * Links each pin to its address so a balloon tap can find the address id; it is cleared and
     * rebuilt together with the map overlays.
     */
    private final Map<Item, com.cynorio.db.Address> overlayItemAddressMap = new HashMap<>();
    /**
     * Last list drawn by showObjects, initially empty; the next list is compared against it to
     * skip redundant redraws.
     */
    private List<Address> addresses = new ArrayList<>();

    private OrderPathRequest orderPathRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_map, container, false);
        distanceTextView = view.findViewById(R.id.order_map_textView_distance);

        mapPinRed = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_pin_red, null);
        mapPinGreen = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_pin_green, null);
        // The map view built by MapFragment is placed inside this layout's frame instead of being
        // returned directly.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout frameLayout = view.findViewById(R.id.order_map_FragmentLayout_map);
        frameLayout.addView(mapView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments no loader is started, and the map stays empty.
        if (getArguments() != null) {
            orderId = getArguments().getLong("extra_order_id", -1);
            getLoaderManager().initLoader(LOADER_ORDER, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balloon listener is set only between onResume and onPause, so taps are not handled
        // while the fragment is paused.
        getMap().setBalloonItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMap().setBalloonItemClickListener(null);
    }

    @Override
    public void onBalloonClick(Item item) {
        Address address = overlayItemAddressMap.get(item);

        if (address != null) {
            NavigateDialogFragment.show(requireActivity(), address.getId());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The route is requested only when visible and loaded; if the data arrives after the tab
        // is shown, showObjects requests it.
        if (isVisibleToUser && order != null) {
            requestOrderPath();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaching the listener stops a response that arrives after onStop from being applied;
        // the request itself is not cancelled here.
        if (orderPathRequest != null) {
            orderPathRequest.setOnResponseListener(null);
        }
    }

    private void requestOrderPath() {
        // Detaching the previous request's listener means only the newest request can draw a route
        // or trigger a retry.
        if (orderPathRequest != null) {
            orderPathRequest.setOnResponseListener(null);
        }

        orderPathRequest = new OrderPathRequest(app, index, order);
        orderPathRequest.setOnResponseListener(this);
        app.getRequestManager().execute(orderPathRequest);
    }

    @Override
    public void onResponse(List<org.osmdroid.util.GeoPoint> geoPoints) {
        if (geoPoints != null) {
            buildRoute(geoPoints);
        }
    }

    private void buildRoute(List<org.osmdroid.util.GeoPoint> geoPoints) {
        if (geoPoints != null) {
            List<Point> points = new ArrayList<>();
            for (org.osmdroid.util.GeoPoint geoPoint : geoPoints) {
                points.add(new Point(geoPoint.getLatitude(), geoPoint.getLongitude()));
            }
            getMap().buildRoute(points);
        }
    }

    @Override
    public void onException(Exception exception) {
        // The request supplies the next server index. Any value other than -1 sends the route
        // request again; -1 stops the retries, resets index to 0 for later attempts and only logs
        // the error.
        index = orderPathRequest.updateServerIndex(index);

        if (index != -1) {
            requestOrderPath();
        } else {
            index = 0;
            Log.d(OrderMapFragment.class.getSimpleName(), String.valueOf(exception.getLocalizedMessage()));
        }
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new OrdersLoader(getActivity(), new Select()
                .from(Order.class)
                .where("Id = ?", orderId));
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
        // Anything other than a non-empty list clears order, so later visibility changes skip the
        // route request, while the pins stay as drawn.
        order = data != null && data.size() > 0 ? data.get(0) : null;
        if (order != null) {
            // The order distance is converted to kilometres and shown with the km label.
            double km = DistanceUtils.mToKm(order.distance);
            distanceTextView.setText(Format.formatDouble(km, getString(R.string.km)));

            List<Address> address = new ArrayList<>();
            // The pickup address always comes first, followed by the destinations in their stored
            // order.
            address.add(this.order.getAddress());
            address.addAll(this.order.destinations);
            showObjects(address);
        }
    }

    private void showObjects(List<Address> addresses) {
        Log.d(OrderMapFragment.class.getSimpleName(), "equalLists" + Lists.equalLists(this.addresses, addresses));
        // When the lists are equal the method returns early, so a loader delivering the same
        // addresses again neither redraws pins nor requests the route.
        if (Lists.equalLists(this.addresses, addresses)) {
            return;
        }

        this.addresses = addresses;

        overlayItemAddressMap.clear();
        getMap().clearOverlayItems();

        if (addresses != null) {
            for (Address address : addresses) {

                // An address with a zero latitude or a zero longitude gets no pin; addresses of
                // type TO get the red pin and all other types the green one.
                if (address.lat != 0 && address.lng != 0) {
                    Item item = new Item(address.address, new Point(address.lat, address.lng),
                            address.type == Address.Type.TO ? mapPinRed : mapPinGreen);
                    overlayItemAddressMap.put(item, address);
                    getMap().addOverlayItem(item);
                }
            }
        }

        // Zooming happens after every pin has been added, so the visible span covers all of them.
        getMap().setZoomToSpanAllItems();
        if (getUserVisibleHint()) {
            requestOrderPath();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {
        // Only order is cleared on reset; the pins and the addresses list remain, so the same list
        // arriving later is still skipped by showObjects.
        order = null;
    }
}
