/*
 * Turns orientation-sensor readings into the azimuth of a MyLocationOverlay's location item,
 * corrected for the current screen rotation. start registers this object with the SensorManager
 * and stop unregisters it. onSensorChanged handles at most one event per 500 ms: it writes the
 * azimuth into the overlay's MyLocationItem and sends message 7 to the overlay's Handler. Nothing
 * happens when the overlay has no item.
 */
package ru.yandex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class CompassListener implements SensorEventListener{
    private MyLocationOverlay overlay;
    private SensorManager sensorManager;
    private WindowManager windowManager;
    private boolean registered = false;
    /**
     * Milliseconds of the last event that passed the throttle; the starting value of 0 lets the
     * first event through.
     */
    private long lastUpdateTime = 0;

    public CompassListener(MyLocationOverlay overlay) {
        this.overlay = overlay;
        Context context = overlay.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    
    boolean isRegistered() {
    	return registered;
    }

    public void start() {
        if (sensorManager != null) {
            try {
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                if (sensors != null) {
                    // Only the first listed orientation sensor is used; on an empty list get(0)
                    // throws, and the catch below swallows it.
                    sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
                }
            } catch (Exception e) {
            }
        }
        // The flag is set even when no sensor was registered, so a later stop still calls
        // unregisterListener.
        registered = true;
    }

    public void stop() {
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this);
        }
        registered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        long time = System.currentTimeMillis();
        // The timestamp moves for every event that passes the throttle, before the sensor type is
        // checked.
        if (time - lastUpdateTime < 500) {
            return;
        } else {
            lastUpdateTime = time;
        }
        if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
            int orientation = windowManager.getDefaultDisplay().getOrientation();
            float tuner = 0.0f;
            // The display rotation is added to the sensor reading, so 300 with ROTATION_90 gives
            // (300 + 90) % 360 = 30.
            switch (orientation) {
            case Surface.ROTATION_90:
                tuner = 90.0f;
                break;
            case Surface.ROTATION_180:
                tuner = 180.0f;
                break;
            case Surface.ROTATION_270:
                tuner = 270.0f;
                break;
            }
            MyLocationItem item = overlay.getMyLocationItem();
            if (item != null) {
                item.setAzimuth((event.values[0] + tuner) % 360);
                
                Handler handler = overlay.getHandler();
                if (handler != null) {
                    handler.sendEmptyMessage(7);
                }
            }
        }
    }

}
