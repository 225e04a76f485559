/*
 * Map screen that keeps other drivers' positions drawn as pins, green for free and red for busy,
 * and draws the parking zones of the driver's company as filled polygons. While the fragment is
 * started, a Timer sends a DriversLocationsRequest every ten seconds, and each answer clears the
 * overlay items and redraws every pin. Zones come page by page: the offset grows by LIMIT until
 * the count of loaded zones reaches the server's total. When no company id is stored yet, a
 * DriverInfoRequest fetches it before any zones are asked for. Both request chains move to the
 * next server index on failure and stop when updateServerIndex returns -1.
 */
package com.cynorio.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.cynorio.R;
import com.cynorio.http.request.DriverInfoRequest;
import com.cynorio.http.request.DriversLocationsRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.ParkingsZonesRequest;
import com.cynorio.json.DriverInfo;
import com.cynorio.json.DriverLocation;
import com.cynorio.json.parking.ParkingObject;
import com.cynorio.json.parking.ParkingZones;
import com.cynorio.ui.fragment.map.Item;
import com.cynorio.ui.fragment.map.OsmMap;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.ui.view.ParkingInfoWindow;
import com.cynorio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

/**
 * Map fragment for Driver.
 */

public class DriversMapFragment extends MapFragment implements HttpRequest.OnResponseListener<List<DriverLocation>> {

    /**
     * Log tag for failed zone and company-id requests.
     */
    private static final String TAG = "DriversMapFragment";

    /**
     * Step added to the offset after each zone page, e.g. 0, 10, 20; with a total of 25, pages of
     * 10, 10 and 5 bring loadedParkings to 25 and the paging stops.
     */
    private static final int LIMIT = 10;
    /**
     * Ten seconds in milliseconds, the period at which the Timer polls driver locations.
     */
    private static final long UPDATE_INTERVAL = TimeUtils.secondsToMilliseconds(10);

    /**
     * Loaded once in onCreateView and shared by every pin item.
     */
    private Drawable mMapPinGreen, mMapPinRed;
    /**
     * Latest driver-location request; each poll replaces it.
     */
    private DriversLocationsRequest request;

    /**
     * Created anew at each start and cancelled in stopReceiveDrivers.
     */
    private Timer mTimer;
    /**
     * Server index for driver-location requests; once it is -1, the next timer tick cancels the
     * timer.
     */
    private int index = 0;
    /**
     * Offset and loadedParkings are never reset: once zones have come, a second onStart does not
     * ask for them again, as the map still shows them.
     */
    private int offset = 0;
    /**
     * Count of zone objects received over all pages, compared with meta.totalCount to decide
     * whether another page is needed.
     */
    private int loadedParkings = 0;

    /**
     * Current zone or page request; its listener is cleared before a newer page or retry replaces
     * it.
     */
    private ParkingsZonesRequest parkingsZonesRequest;
    /**
     * Server index for the zone and company-id requests, kept apart from the index used for driver
     * polling.
     */
    private int parkingRequestIndex = 0;

    @Override
    public void onStart() {
        super.onStart();
        // Driver positions are polled only when the preference asks for them.
        if (app.getPreferences().isShowDriversOnMap()) {
            startReceiveDrivers();
        }
        // Zones are drawn on the OpenStreetMap map only: YandexMap.addPolygon draws nothing.
        if (app.getPreferences().showParkingsOnMap() && getMap() instanceof OsmMap && loadedParkings == 0) {
            requestParkings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the timer and detaching the listener stop both new polls and the handling of
        // a late answer after the fragment stops.
        stopReceiveDrivers();
        if (request != null) {
            request.setOnResponseListener(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The pins are read before the base class builds the map view, with no theme applied.
        mMapPinGreen = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_pin_green, null);
        mMapPinRed = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_pin_red, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map starts centred on the last known location.
        getMap().scrollToLocation(app.getLocationManager().getLastLocation());
    }

    private void startReceiveDrivers() {
        mTimer = new Timer();
        // The task runs on the Timer's own thread with no initial delay, so the first poll goes
        // out at once.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (index != -1) {
                    requestDrivers();
                } else {
                    stopReceiveDrivers();
                }
            }
        }, 0, UPDATE_INTERVAL);
    }

    private void requestDrivers() {
        // Detaching the previous request keeps a slow answer from an earlier tick from reaching
        // this fragment.
        if (request != null) {
            request.setOnResponseListener(null);
        }
        request = new DriversLocationsRequest(app, index, app.getPreferences().getLogin());
        request.setOnResponseListener(this);
        // This request runs through its own execute, not through the request manager used for
        // zones.
        request.execute();
    }

    private void requestParkings() {
        // With no company id yet, the map takes it from the driver's info first.
        if (app.getPreferences().getVirtualCompanyId() == -1) {
            requestVirtualCompanyId();
            return;
        }
        if (parkingsZonesRequest != null) {
            parkingsZonesRequest.setOnResponseListener(null);
        }
        // Each page asks from the current offset, so a retry after a failure repeats the same
        // page.
        parkingsZonesRequest = new ParkingsZonesRequest(app, parkingRequestIndex, offset);
        parkingsZonesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<ParkingZones>() {
            @Override
            public void onResponse(ParkingZones parkingZones) {
                if (parkingZones != null) {
                    setParkingsOnMap(parkingZones);
                    // Every object in the page is counted, including zones of other companies that
                    // setParkingsOnMap skips.
                    loadedParkings += parkingZones.objects.size();
                    if (parkingZones.meta.totalCount > loadedParkings) {
                        offset += LIMIT;
                        requestParkings();
                    }
                }
            }

            @Override
            public void onException(Exception error) {
                // The failed request gives the next server index; the offset is unchanged, so the
                // same page is asked for again.
                parkingRequestIndex = parkingsZonesRequest.updateServerIndex(parkingRequestIndex);
                if (parkingRequestIndex != -1) {
                    requestParkings();
                } else {
                    Log.d(TAG, "Error: " + error.toString());
                }
            }
        });
        app.getRequestManager().execute(parkingsZonesRequest);
    }

    /**
     * Stores the company id of the driver's info, whose parking zones the map draws, and then asks
     * for the zones.
     */
    private void requestVirtualCompanyId() {
        // The company id is fetched from the same server as the zones.
        DriverInfoRequest driverInfoRequest = new DriverInfoRequest(app, parkingRequestIndex);
        driverInfoRequest.setOnResponseListener(new HttpRequest.OnResponseListener<DriverInfo>() {
            @Override
            public void onResponse(DriverInfo driverInfo) {
                // When no id comes back, the chain ends; loadedParkings stays 0, so the next
                // onStart tries again.
                if (driverInfo != null && driverInfo.virtualCompanyId != -1) {
                    app.getPreferences().setVirtualCompanyId(driverInfo.virtualCompanyId);
                    requestParkings();
                }
            }

            @Override
            public void onException(Exception error) {
                Log.d(TAG, "Error: " + error.toString());
            }
        });
        app.getRequestManager().execute(driverInfoRequest);
    }

    private void stopReceiveDrivers() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onResponse(List<DriverLocation> locations) {
        // Each answer replaces every pin, with one item per location in the list.
        getMap().clearOverlayItems();
        for (DriverLocation loc : locations) {
            showDriver(loc);
        }
    }

    @Override
    public void onException(Exception error) {
        // Failures retry at once on the next server; once none is left the user is told, and the
        // timer task sees -1 and cancels.
        index = request.updateServerIndex(index);
        if (index != -1) {
            requestDrivers();
        } else {
            Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
        }
    }

    private void showDriver(DriverLocation loc) {
        try {
            // The branches differ only in the title: null when driver info is hidden, the call
            // sign otherwise. Busy drivers get red pins when shown, and otherwise only free
            // drivers are drawn.
            if (app.getPreferences().hideDriverInfoOnMap()) {
                if (app.getPreferences().showBusyDriversOnMap()) {
                    getMap().addOverlayItem(new Item(null, new Point(loc.location.getLatitude(), loc.location.getLongitude()), loc.free ? mMapPinGreen : mMapPinRed));
                } else if (loc.free) {
                    getMap().addOverlayItem(new Item(null, new Point(loc.location.getLatitude(), loc.location.getLongitude()), mMapPinGreen));
                }
            } else {
                if (app.getPreferences().showBusyDriversOnMap()) {
                    getMap().addOverlayItem(new Item(loc.callSign, new Point(loc.location.getLatitude(), loc.location.getLongitude()), loc.free ? mMapPinGreen : mMapPinRed));
                } else if (loc.free) {
                    getMap().addOverlayItem(new Item(loc.callSign, new Point(loc.location.getLatitude(), loc.location.getLongitude()), mMapPinGreen));
                }
            }
        } catch (Exception e) {
            if (app.getPreferences().showBusyDriversOnMap()) {
                getMap().addOverlayItem(new Item(loc.callSign, new Point(loc.location.getLatitude(), loc.location.getLongitude()), loc.free ? mMapPinGreen : mMapPinRed));
            } else if (loc.free) {
                getMap().addOverlayItem(new Item(loc.callSign, new Point(loc.location.getLatitude(), loc.location.getLongitude()), mMapPinGreen));
            }
        }
    }

    private void setParkingsOnMap(ParkingZones parkings) {
        // Only zones whose companyId equals the stored company id are drawn.
        int companyId = app.getPreferences().getVirtualCompanyId();
        for (ParkingObject p : parkings.objects) {
            if (companyId == p.companyId) {
                Polygon polygon = new Polygon();
                ArrayList<GeoPoint> points = new ArrayList<>(p.coordinates);
                // Repeating the first vertex closes the ring; the cached zone keeps its own list.
                points.add(p.coordinates.get(0));
                // The zone's colour string goes through Color.parseColor, and a zero stroke width
                // leaves only the fill.
                polygon.setFillColor(Color.parseColor(p.color));
                polygon.setStrokeWidth(0f);
                polygon.setPoints(points);
                polygon.setTitle(p.parkingName);
                // The info window is bound to the underlying MapView; the cast holds on the
                // OpenStreetMap map, the only one onStart requests zones for.
                polygon.setInfoWindow(new ParkingInfoWindow(R.layout.parking_map_info_window, (MapView) getMap().getView()));
                getMap().addPolygon(polygon);
            }
        }
    }

}
