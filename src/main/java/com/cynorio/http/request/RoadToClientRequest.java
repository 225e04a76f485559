/*
 * Fetches a driving route from the device's location to an order's pickup point through an OSRM
 * host taken from a shared host list, and turns the first returned route into an osmdroid Road.
 * getUrl builds the route query, or an empty string when either end is missing, in which case
 * request() returns null without a network call. endlessUpdateServerIndex steps through the host
 * list, equals and hashCode add location and order to the superclass comparison, and getCacheTime
 * reports two minutes.
 */
package com.cynorio.http.request;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OsrmHost;
import com.cynorio.json.osrm.OsrmRoad;
import com.cynorio.json.osrm.Route;

import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.utils.PolylineEncoder;

public class RoadToClientRequest extends HttpRequest<Road> {
    /**
     * 2 * 60 * 1000 = 120000, which read as milliseconds is two minutes.
     */
    private static final int CACHE_TIME = 2 * 60 * 1000;

    /**
     * The host list is fetched when the request object is built, and both index and
     * endlessUpdateServerIndex refer to positions in it.
     */
    private final List<OsrmHost> hostsList = OsrmHost.getOsrmHosts();
    private final int index;
    private final Location location;
    private final Order order;


    public RoadToClientRequest(App app, int index, Location location, Order order) {
        super(app);
        this.index = index;
        this.location = location;
        this.order = order;
    }

    @Override
    public Road request() throws Exception {
        final String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final String result = client.get(url);
        if (result == null) {
            return null;
        }
        final Gson gson = new GsonBuilder()
                .create();
        final OsrmRoad osrmRoad = gson.fromJson(result, OsrmRoad.class);

        final Road road = new Road();
        // An empty routes list yields null rather than a Road with no geometry; getRoutes() must
        // not return null here or this line throws.
        if (osrmRoad.getRoutes().isEmpty()) {
            return null;
        }
        final Route route = osrmRoad.getRoutes().get(0);

        road.mDuration = route.getDuration();
        // Dividing by 1000 turns the metres that OSRM reports into kilometres for mLength.
        road.mLength = route.getDistance() / 1000;
        // The geometry string is decoded into points without altitude; the precision argument has
        // to match how the host encodes the polyline.
        road.mRouteHigh = PolylineEncoder.decode(route.getGeometry(), 10, false);

        return road;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RoadToClientRequest that = (RoadToClientRequest) o;

        // Both comparisons are null-safe, so two requests whose location is null match on that
        // field.
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        return order != null ? order.equals(that.order) : that.order == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        return result;
    }

    @Override
    public String getUrl() {
        // A pickup at 0,0 is treated as having no coordinates, so it gets no route.
        if (location != null && order != null && !(order.lat == 0.0 && order.lng == 0.0)) {
            // Longitude comes before latitude for both points, as the OSRM route API expects, and
            // Locale.US keeps a dot as the decimal separator; location 50.45, 30.52 and pickup
            // 50.40, 30.60 give route/v1/driving/30.520000,50.450000;30.600000,50.400000.
            return String.format(Locale.US, hostsList.get(index).host + "route/v1/driving/%f,%f;%f,%f",
                    location.getLongitude(),
                    location.getLatitude(),
                    order.lng,
                    order.lat);
        } else {
            return "";
        }
    }

    @Override
    public int endlessUpdateServerIndex(int index) {
        if (index < hostsList.size() - 1) {
            return index + 1;
        }
        return 0;
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
