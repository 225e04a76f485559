package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.DriverParking;

/**
 * The driver with the given id left every parking queue.
 */
public class DeleteDriverFromAllParkingsHandler extends AbstractPacketHandler<Integer> {

    public DeleteDriverFromAllParkingsHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer driverId) {
        DriverParking.deleteDriver(driverId.intValue());
        // Listeners are told after the rows are gone, so they read the updated queues.
        DriverParking.notifyChanged();
    }
}
