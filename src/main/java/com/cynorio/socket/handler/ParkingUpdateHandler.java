/*
 * Applies one change to one parking queue and alerts the driver when that change makes them first
 * in the queue. The logged-in driver's position is read before and after the change, and the add
 * or remove itself runs inside one ActiveAndroid transaction.
 */
package com.cynorio.socket.handler;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.notification.SoundManager;
import com.cynorio.socket.data.ParkingUpdateData;
import com.cynorio.utils.Utils;

public class ParkingUpdateHandler extends AbstractPacketHandler<ParkingUpdateData> {

    private static final String TAG = "ParkingUpdateHandler";

    public ParkingUpdateHandler(App app) {
        super(app, ParkingUpdateData.class);
    }

    @Override
    public void handle(ParkingUpdateData data) {
        updateQueues(data);
    }

    private void updateQueues(ParkingUpdateData data) {
        final Parking parking = Parking.getByParkingId(data.parkingId);

        if (parking != null) {
            // The login must parse as an int; it is used as this driver's id in the queue.
            int driverId = Integer.parseInt(app.getPreferences().getLogin());
            // Read before the change so it can be compared afterwards; the alert below needs this
            // earlier position to be above -1.
            int position = DriverParking.getDriverPosition(driverId, parking.getId());

            ActiveAndroid.beginTransaction();
            try {
                // The sign selects the action: a non-negative id adds that driver, and a negative
                // id removes the driver with the absolute id, so -42 removes driver 42. The
                // packet's driverId is overwritten in place.
                if (data.driverId >= 0) {
                    addDriver(data, parking);
                    // Listeners are notified here only for additions; the removal path makes no
                    // notifyChanged call.
                    DriverParking.notifyChanged();
                }
                else {
                    data.driverId = Math.abs(data.driverId);
                    deleteDriver(data, parking);
                }
                ActiveAndroid.setTransactionSuccessful();
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            finally {
                ActiveAndroid.endTransaction();
            }

            int newPosition = DriverParking.getDriverPosition(driverId, parking.getId());

            // The alert fires only on a move into first place from a real earlier position. For
            // example, 2 then 0 alerts, 0 then 0 does not, and -1 then 0 does not.
            if (position > -1 && newPosition == 0 && position != newPosition) {
                new SoundManager(app).playFirstOnParking();

                // The toast is posted to the UI thread because this handler may run off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.makeToast(app, String.format(getString(R.string.first_on_parking), parking.name));
                    }
                });
            }

            // When the preference is on, the moving sound plays on every update for a known
            // parking, separately from the first-place alert.
            if (app.getPreferences().isNotifyParkingMoving()) {
                new SoundManager(app).playParkingMovingSound();
            }
        }
    }

    private void addDriver(ParkingUpdateData data, Parking parking) {
        if(data.position >= 0) {
            parking.addDriver(data.driverId, data.position);
        }
        else {
            parking.addDriver(data.driverId);
        }
    }

    private static void deleteDriver(ParkingUpdateData data, Parking parking) {
        DriverParking.deleteDriver(parking.getDriver(data.driverId));
    }
}
