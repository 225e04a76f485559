/*
 * Handles the server's one-byte result for leaving all parkings: on success, the logged-in driver
 * is removed from the local parking queues; on error, a toast is shown.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.utils.Utils;

public class LeaveAllParkingsHandler extends AbstractPacketHandler<Byte> {

    private static final byte RESULT_OK = 1;
    private static final byte RESULT_ERROR = 2;

    public LeaveAllParkingsHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte result) {
        // Result values other than 1 and 2 are ignored.
        switch (result) {
            case RESULT_OK:
                // The stored login is used as the driver id, so it must parse as an int or
                // parseInt throws NumberFormatException.
                DriverParking.deleteDriver(Integer.parseInt(app.getPreferences().getLogin()));
                break;
            case RESULT_ERROR:
                Utils.makeToast(app, getString(R.string.unexpected_error));
                break;
        }
    }
}
