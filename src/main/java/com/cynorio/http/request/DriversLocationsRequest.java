/*
 * Fetches the locations of the drivers visible to the given call sign. The response holds a list
 * of drivers plus one encoded polyline with all their positions. The polyline is decoded, and its
 * points are assigned to the drivers by position in the list.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.DriverLocation;
import com.cynorio.json.DriversLocations;

import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

/**
 * Batch request for driver list (map)
 */
public class DriversLocationsRequest extends HttpRequest<List<DriverLocation>> {
    private final int index;
    private final String driverCallsign;

    public DriversLocationsRequest(App app, int index, String driverCallsign) {
        super(app);
        this.index = index;
        this.driverCallsign = driverCallsign;
    }

    @Override
    public String getUrl() {
        // Formats with the device's default locale; the arguments are only strings.
        return String.format(Locale.getDefault(), "%s/api/v1/drivers/%s/drivers_location/",
                                                           this.getWebServer(this.index), this.driverCallsign);
    }

    @Override
    public List<DriverLocation> request() throws Exception {
        String url = this.getUrl();
        String result = client.get(url);
        if (result == null) {
            return null;
        }

        Gson gson = new Gson();

        DriversLocations driversLocations = gson.fromJson(result, DriversLocations.class);
        // Decoded with the arguments 10 and false; the resulting point order matches the driver
        // list order.
        List<GeoPoint> path = PolylineEncoder.decode(driversLocations.encodedLocations, 10, false);
        // The i-th point belongs to the i-th driver, so the path needs at least as many points as
        // there are drivers, or get(i) throws.
        for (int i = 0; i < driversLocations.drivers.size(); i++) {
            driversLocations.drivers.get(i).location = path.get(i);
        }

        return driversLocations.drivers;
    }
}
