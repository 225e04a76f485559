/*
 * Follows a driver on the map, using the driver data passed in the arguments. While the fragment
 * is started, a Timer fires every 10 seconds; each tick sends a socket packet and issues a fresh
 * HTTP location request. Each response replaces the single pin on the map with the driver's name
 * and car. onStart starts the timer and onStop cancels it and detaches the pending request, so
 * polling runs only while the fragment is visible.
 */
package com.cynorio.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.request.DriverLocationRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.LatLng;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.socket.packet.GetDriverLocationPacket;
import com.cynorio.ui.fragment.map.Item;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DriverFollowFragment extends MapFragment implements HttpRequest.OnResponseListener<LatLng> {

    public static final String DRIVER_IN_DANGER_ARG = "driver_in_danger_arg";

    /**
     * Assigned in onAttach and then used from the timer thread and the request callbacks.
     */
    private App app;
    private Timer mTimer;

    private DriverInDangerData mDriverInDangerData;
    private DriverLocationRequest request;
    private Drawable mDrawable;

    /**
     * Server index for DriverLocationRequest, advanced by onException on each failure.
     */
    private int index;

    public static DriverFollowFragment newInstance(DriverInDangerData driverInDangerData) {
        DriverFollowFragment driverFollowFragment = new DriverFollowFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(DRIVER_IN_DANGER_ARG, driverInDangerData);
        driverFollowFragment.setArguments(arguments);
        return driverFollowFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDriverInDangerData = getArguments().getParcelable(DRIVER_IN_DANGER_ARG);
            // The pin drawable is loaded only when arguments are present, together with the driver
            // data it labels.
            mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_pin_green, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startReceiveDriverLocation();
    }

    private void startReceiveDriverLocation() {
        // A new Timer is created on each start because a cancelled Timer cannot schedule again;
        // its task runs on the Timer's own background thread.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestDriverLocation();
            }
        }, 0, TimeUtils.secondsToMilliseconds(10));
    }

    private void requestDriverLocation() {
        app.getClient().send(new GetDriverLocationPacket(mDriverInDangerData.driverId));
        // The previous request is detached so only the newest request keeps this fragment as its
        // listener.
        if (request != null) {
            request.setOnResponseListener(null);
        }
        request = new DriverLocationRequest(app, index, String.valueOf(mDriverInDangerData.driverId));
        request.setOnResponseListener(this);
        request.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (request != null) {
            request.setOnResponseListener(null);
        }
        stopReceiveLocation();
    }

    private void stopReceiveLocation() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.app = (App) activity.getApplication();
    }

    @Override
    public void onResponse(LatLng latLng) {
        if (latLng != null) {
            showObject(latLng);
        }
    }

    private void showObject(LatLng latLng) {
        // A response with either coordinate equal to 0 leaves the current pin in place.
        if (latLng.lat != 0 && latLng.lng != 0) {
            // Clearing first keeps exactly one pin, and the zoom then fits that single item.
            getMap().clearOverlayItems();
            getMap().addOverlayItem(new Item(String.format("%s\n%s", mDriverInDangerData.driverName, mDriverInDangerData.driverCar), new Point(latLng.lat, latLng.lng), mDrawable));
            getMap().setZoomToSpanAllItems();
        }
    }

    @Override
    public void onException(Exception e) {
        // Retries at once on the next server index, independently of the 10-second timer.
        index = request.endlessUpdateServerIndex(index);
        requestDriverLocation();
    }
}
