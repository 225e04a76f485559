/*
 * Decides, from the filter settings of the tab matching an order's type, whether an incoming order
 * is filtered out and whether it is auto-accepted. With no matching tab, preferences come from tab
 * id 0, but both decisions return false.
 */
package com.cynorio.filter;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.db.OrderTab;
import com.cynorio.location.LocationUtils;
import com.cynorio.socket.data.OrderData;

import java.util.Set;

public class BroadcastOrderFilter {
    private final App app;
    private final OrderTab tab;
    private OrderData order;
    private final FilterPreferences preferences;

    public BroadcastOrderFilter(App app, OrderData order) {
        this.app = app;
        this.order = order;
        OrderTab tab = this.tab = OrderTab.getByOrderType(order.getOrderType());
        this.preferences = new FilterPreferences(app, tab != null ? tab.tabId : 0);
    }

    /**
     * Auto-accept needs a matching tab plus the auto-accept filter switch, the master filter
     * switch and the auto-accept option, all set.
     */
    public boolean isAutoAccept() {
        return tab != null
                && preferences.isAutoAcceptFilterEnabled()
                && preferences.isFilterEnabled()
                && preferences.isAutoAccept();
    }

    public boolean isFilterEnabled() {
        return preferences.isFilterEnabled();
    }

    /**
     * Checks run in order: radius, then destination, then price. The first one that rejects the
     * order returns true.
     */
    public boolean isFilter() {
        if (tab == null) return false;

        if (!preferences.isFilterEnabled()) return false;

        boolean isFiltered = false;

        if (preferences.isRadiusFilterEnabled()) {
            Location lastLocation = app.getLocationManager().getLastLocation();
            int radiusFilter = preferences.getRadiusFilter();
            // With no known location the radius check never rejects. Otherwise the order is
            // rejected when its distance from the last location exceeds the radius setting.
            boolean isRadiusFiltered = lastLocation != null
                    && LocationUtils.distanceBetween(lastLocation.getLatitude(),
                    lastLocation.getLongitude(), order.getLat(), order.getLng()) > radiusFilter;
            if (isRadiusFiltered) return true;

        }

        if (preferences.isDestionationFilterEnabled()) {
            Set<String> allowedParkings = preferences.getDestinationParkingFilter();
            boolean hasFilter = allowedParkings != null && allowedParkings.size() > 0;
            // An order with no destination parking is tested as "-1" against the allowed set of
            // string ids; a null or empty set allows every destination.
            int parkingId = order.getDestinationParkingId() != null ? order.getDestinationParkingId() : -1;

            boolean isDestinationFiltered = hasFilter && !allowedParkings.contains(String.valueOf(parkingId));
            if (isDestinationFiltered) return true;
        }
        
        if (preferences.isPriceFilterEnabled()) {
            // With the none-price option on, a price of 0 becomes Double.MAX_VALUE and passes. For
            // example, a minimum of 100 rejects 80, and rejects 0 only when that option is off.
            double price = order.getPrice() == 0 && preferences.isNonePriceOrders() ? Double.MAX_VALUE : order.getPrice();
            boolean isPriceFiltered = price < preferences.getPriceFilter();
            if (isPriceFiltered) return true;
        }

        return isFiltered;
    }
}
