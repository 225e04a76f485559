package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.ui.activity.DriverFollowActivity;
import com.cynorio.ui.activity.DriverInDangerActivity;

/**
 * Another driver pressed SOS (status 1) or is out of danger again (any other status). The alert is
 * raised by DriverInDangerActivityRunner; the all-clear is the status broadcast that the runner,
 * the dialog and the follow screen listen for.
 */
public class DriverInDangerHandler extends AbstractPacketHandler<DriverInDangerData> {

    private static final int STATUS_IN_DANGER = 1;

    public DriverInDangerHandler(App app) {
        super(app, DriverInDangerData.class);
    }

    @Override
    public void handle(DriverInDangerData data) {
        // Status 1 raises the alert; 0 or any other value counts as out of danger.
        if (data.status == STATUS_IN_DANGER) {
            runOnUiThread(new DriverInDangerActivity.DriverInDangerActivityRunner(app, data));
        } else {
            // The all-clear carries only the id of the driver who is safe again.
            Intent intent = new Intent(DriverFollowActivity.ACTION_RECEIVED_DRIVER_STATUS);
            intent.putExtra(DriverFollowActivity.EXTRA_DRIVER_ID, data.driverId);
            // The receivers are registered as not exported, so the broadcast stays in this app.
            intent.setPackage(app.getPackageName());
            app.sendBroadcast(intent);
        }
    }
}
