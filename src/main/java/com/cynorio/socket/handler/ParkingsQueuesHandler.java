/*
 * Rebuilds all local parking queues from a full server snapshot. Every DriverParking and Driver
 * row is deleted, each listed parking that exists locally gets its drivers added in list order,
 * and listeners are notified once at the end.
 */
package com.cynorio.socket.handler;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.socket.data.ParkingQueueData;
import com.cynorio.socket.data.template.ParkingQueueTemplate;

import java.util.List;

import org.msgpack.template.Templates;

public class ParkingsQueuesHandler extends AbstractPacketHandler<List<ParkingQueueData>> {

    private static final String TAG = "ParkingsQueuesHandler";

    public ParkingsQueuesHandler(App app) {
        super(app, Templates.tList(new ParkingQueueTemplate()));
    }

    @Override
    public void handle(List<ParkingQueueData> list) {
        saveQueues(list);
    }

    private static void saveQueues(List<ParkingQueueData> queues) {
        // Both tables are cleared before anything is added, so drivers missing from the snapshot
        // disappear and an empty list leaves every queue empty.
        DriverParking.deleteAll();
        Driver.deleteAll();

        for(ParkingQueueData queue : queues) {
            Parking parking = Parking.getByParkingId(queue.parkingId);

            // Queues for parking ids with no local Parking are skipped.
            if (parking != null) {
                // One transaction per parking: an exception rolls back only that parking's
                // additions, leaves earlier parkings committed, propagates out, and skips the
                // final notification.
                ActiveAndroid.beginTransaction();
                try {
                    for (Integer driverId : queue.queue) {
                        // Drivers are appended in list order without explicit positions.
                        parking.addDriver(driverId.intValue());
                    }
                    ActiveAndroid.setTransactionSuccessful();
                }
                finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }

        DriverParking.notifyChanged();
    }
}
