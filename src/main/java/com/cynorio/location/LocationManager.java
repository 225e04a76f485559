package com.cynorio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes fixes from Android's GPS and network providers, keeps the best recent one and hands each
 * kept fix to the listeners the app adds (the location sender, the taximeter, the launch
 * screen). Fixes arrive on the main thread.
 */
public class LocationManager {

    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }

    private static final String TAG = "LocationManager";

    /**
     * Requested in this order; startUpdates skips any the device lacks.
     */
    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER
    };
    /**
     * Hints to Android: about one fix per second at most, and with 0 m a parked car keeps
     * reporting.
     */
    private static final long MIN_UPDATE_TIME = 1000; // ms
    private static final float MIN_UPDATE_DISTANCE = 0; // m
    /**
     * A fix this much newer than the kept one replaces it whatever its accuracy, and a fix this
     * much older is dropped.
     */
    private static final long STALE_TIME = 2 * 60 * 1000; // ms
    /**
     * A newer fix from the same provider replaces the kept one unless it is less accurate by more
     * than this many metres.
     */
    private static final float MAX_ACCURACY_LOSS = 200; // m

    private final android.location.LocationManager locationManager;
    /**
     * Listeners may remove themselves while being called.
     */
    private final List<LocationChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the main thread, read from any thread.
     */
    private volatile Location lastLocation;
    /**
     * Latest fix of each provider, stored even when it loses against lastLocation.
     */
    private volatile Location lastGpsLocation;
    private volatile Location lastNetworkLocation;
    /**
     * Read and written only under this object's lock, in startUpdates and stopUpdates.
     */
    private boolean updatesRequested;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationManager.this.onProviderLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManager(Context context) {
        // Can be null; every use below checks for it.
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startUpdates();
    }

    /**
     * Also asks the providers for fixes when they are not coming: stopped, or refused before for
     * want of the location permission.
     */
    public void addLocationChangeListener(LocationChangeListener listener) {
        // A listener added twice stays in the list once, so it hears each fix once.
        if (!listeners.contains(listener))
            listeners.add(listener);
        startUpdates();
    }

    public void removeLocationChangeListener(LocationChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The kept fix; before the first fix arrives, the newer of the providers' cached fixes, or
     * null.
     */
    public Location getLastLocation() {
        if (lastLocation != null)
            return lastLocation;
        Location gps = getLastGpsLocation();
        Location network = getLastNetworkLocation();
        // With equal fixes or no network fix the GPS one is returned; null only when both are
        // missing.
        return isBetterLocation(network, gps) ? network : gps;
    }

    public Location getLastGpsLocation() {
        return lastGpsLocation != null ? lastGpsLocation
                : getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    }

    public Location getLastNetworkLocation() {
        return lastNetworkLocation != null ? lastNetworkLocation
                : getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Each provider's latest fix is stored; the fix is kept and handed to the listeners only when
     * it is better than the kept one.
     */
    void onProviderLocation(Location location) {
        if (location == null)
            return;
        // A fix from any other provider is not stored per provider, but may still be kept.
        if (android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider()))
            lastGpsLocation = location;
        else if (android.location.LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
            lastNetworkLocation = location;

        if (!isBetterLocation(location, lastLocation))
            return;
        lastLocation = location;
        // Runs on the thread that delivered the fix, the main thread, so listeners have to return
        // quickly.
        for (LocationChangeListener listener : listeners)
            listener.onLocationChanged(location);
    }

    /**
     * A fix beats the kept one when there is none, when it is much newer, when it is more
     * accurate, or when it is newer and from the same provider without being much less accurate.
     * So network fixes do not break into a running GPS stream until the GPS fixes go stale.
     */
    static boolean isBetterLocation(Location location, Location current) {
        if (location == null)
            return false;
        if (current == null)
            return true;

        // Times are wall-clock milliseconds. Example: kept fix at t=0 and new fix at t=121000 give
        // 121000 > 120000, so the new fix wins whatever its accuracy.
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > STALE_TIME)
            return true;
        if (timeDelta < -STALE_TIME)
            return false;
        boolean newer = timeDelta > 0;

        // Smaller getAccuracy is better. Example: 5 m against a kept 20 m gives -15, so the new
        // fix wins even when up to two minutes older.
        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        if (accuracyDelta < 0)
            return true;
        // Two fixes without a provider count as the same provider.
        boolean sameProvider = location.getProvider() == null
                ? current.getProvider() == null
                : location.getProvider().equals(current.getProvider());
        // Example: same provider, one second newer, 150 m worse: it replaces the kept fix. A newer
        // network fix less accurate than the kept GPS fix loses until the GPS fix is over two
        // minutes old.
        return newer && (accuracyDelta == 0 || (sameProvider && accuracyDelta <= MAX_ACCURACY_LOSS));
    }

    /**
     * Asks the providers for fixes. Without the location permission the request throws; it is
     * made again when a listener is added.
     */
    public synchronized void startUpdates() {
        if (updatesRequested || locationManager == null)
            return;
        try {
            // Lists providers whether enabled or not; a disabled one is registered too and
            // delivers once turned on.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (providers.contains(provider)) {
                    // Fixes come on the main looper whichever thread calls this.
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE,
                            providerListener, Looper.getMainLooper());
                }
            }
            // Stays false when a request throws, so a later call tries again.
            updatesRequested = true;
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission yet");
        }
    }

    /**
     * Stops the providers' fixes; the kept fixes stay readable.
     */
    public synchronized void stopUpdates() {
        if (locationManager != null)
            locationManager.removeUpdates(providerListener);
        updatesRequested = false;
    }

    private Location getLastKnownLocation(String provider) {
        if (locationManager == null)
            return null;
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
