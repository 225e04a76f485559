/*
 * Applies a batch of driver status flags from the server to the local Driver records, then
 * notifies parking listeners once for the whole batch.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;

import java.util.List;

import org.msgpack.template.Templates;

public class DriversStatesHandler extends AbstractPacketHandler<List<Integer>> {

    public DriversStatesHandler(App app) {
        super(app, Templates.tList(Templates.TInteger));
    }

    @Override
    public void handle(List<Integer> driversIds) {
        // The sign carries the status: the absolute value is the driver id and a positive value
        // means true. For example, -17 updates driver 17 with false, and 0 updates driver 0 with
        // false.
        for (int driverId : driversIds) {
            Driver.updateStatus(Math.abs(driverId), driverId > 0);
        }
        DriverParking.notifyChanged();
    }
}
