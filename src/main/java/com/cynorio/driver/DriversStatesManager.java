/*
 * Polls driver states while the socket session is authenticated. An AuthEvent starts a timer task
 * that first runs after 10 seconds and then every 30 seconds, and any ConnectionStateEvent stops
 * it. Each run requests states, marks every listed driver ready or not, then calls
 * DriverParking.notifyChanged.
 */
package com.cynorio.driver;

import com.cynorio.App;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;
import com.cynorio.http.request.DriversStatesRequest;
import com.cynorio.json.DriverState;
import com.cynorio.socket.SocketEvents;
import com.cynorio.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DriversStatesManager {
    private final App app;
    private final Timer timer;
    private TimerTask timerTask;

    public DriversStatesManager(App app) {
        this.app = app;
        app.getEventBus().register(this);
        timer =  new Timer();
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        scheduleFetchStates();
    }

    private void scheduleFetchStates() {
        // Cancelling first keeps repeated AuthEvents from leaving two pollers running. A new task
        // is created because a cancelled TimerTask cannot be scheduled again.
        cancelFetchStates();

        timerTask = new FetchStatesTask(app);
        timer.schedule((TimerTask) timerTask,
                TimeUtils.secondsToMilliseconds(10),
                TimeUtils.secondsToMilliseconds(30));
    }

    public void cancelFetchStates() {
        if (timerTask != null)
            timerTask.cancel();
    }

    public void onEvent(SocketEvents.ConnectionStateEvent event) {
        cancelFetchStates();
    }

    private static class FetchStatesTask extends TimerTask {
        private final App app;

        private static final int DRIVER_READY_STATE = 1;

        FetchStatesTask(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            DriversStatesRequest request = new DriversStatesRequest(app, 0);
            try {
                for (DriverState driverState : request.request()) {
                    Driver.updateStatus(driverState.callSign, driverState.state == DRIVER_READY_STATE);
                }
                DriverParking.notifyChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
