/*
 * Applies the server's reply to opening a driver session. It stores the car type, marks the
 * session open or closed, and after a successful open immediately sends the last known location.
 */
package com.cynorio.socket.handler;

import android.location.Location;
import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.CarType;
import com.cynorio.socket.data.OpenSessionData;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.utils.Utils;

public class OpenSessionHandler extends AbstractPacketHandler<OpenSessionData> {

    private static final String TAG = "OpenSessionHandler";
    private static final int RESULT_OK = 1;

    public OpenSessionHandler(App app) {
        super(app, OpenSessionData.class);
    }

    @Override
    public void handle(OpenSessionData data) {
        CarType carType = CarType.getById(data.autoType);
        // The car type is stored before the result is checked, so it changes even when opening
        // fails; an id with no local CarType is stored as -1.
        app.getPreferences().setCarType(carType != null ? carType.getId() : -1);

        // Only result 1 opens the session. Any other result closes it and shows the server's error
        // text, or a generic error message when that text is empty.
        if (data.result == RESULT_OK) {
            app.getPreferences().setSessionOpened(true);
            Location lastLocation = app.getLocationManager().getLastLocation();

            // The location is sent only when one is already known.
            if (lastLocation != null) {
                app.getClient().send(new DriverLocationPacket(app, lastLocation));
            }
        }
        else if (!TextUtils.isEmpty(data.error)) {
            app.getPreferences().setSessionOpened(false);
            Utils.makeToast(app, data.error);
        }
        else {
            app.getPreferences().setSessionOpened(false);
            Utils.makeToast(app, getString(R.string.unexpected_error));
        }
    }
}
