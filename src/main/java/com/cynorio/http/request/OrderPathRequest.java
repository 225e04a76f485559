/*
 * Builds the point list for an order's route. It GETs the order path as a polyline from the server
 * at index and decodes it. For an order that is still being performed, it also asks the request
 * manager for the road from the device's last known location to the client and puts those points
 * first.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.db.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

public class OrderPathRequest extends HttpRequest<List<GeoPoint>> {

    private final Order order;
    private final int index;

    public OrderPathRequest(App app, int index, Order order) {
        super(app);
        this.index = index;
        this.order = order;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.US, "%s/api/v1/orders/%d/path/?format=polyline",
                getWebServer(index), order.orderId);
    }

    @Override
    public List<GeoPoint> request() throws Exception {
        List<GeoPoint> geoPoints = new ArrayList<>();

        String url = getUrl();
        // A failed path fetch is only logged, so the method can still return the road to the
        // client or an empty list.
        try {
            final String response = client.get(url);
            if (response != null) {
                geoPoints.addAll(PolylineEncoder.decode(response, 10, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (order.status != Order.Status.PERFORMING) {
            return geoPoints;
        }

        RoadToClientRequest roadToClientRequest = new RoadToClientRequest(app, 0, app.getLocationManager().getLastLocation(), order);
        Road roadToClient = app.getRequestManager().request(roadToClientRequest);
        if (roadToClient != null) {
            // Inserted at position 0, so the road to the client comes before the order's own path.
            geoPoints.addAll(0, roadToClient.mRouteHigh);
        }

        return geoPoints;
    }
}
