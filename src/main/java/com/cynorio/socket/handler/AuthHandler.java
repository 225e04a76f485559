/*
 * Applies the server's authentication reply. It stores the driver id and clears the current order
 * when no session is open. Result 1 posts a sticky AuthEvent; results 2 and 3 stop the main
 * service, drop sticky events, close the client and show a toast. Last, the driver uuid is saved
 * when it differs.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.data.AuthData;
import com.cynorio.utils.Utils;

public class AuthHandler extends AbstractPacketHandler<AuthData> {

    public AuthHandler(App app) {
        super(app, AuthData.class);
    }

    @Override
    public void handle(AuthData authData) {
        // Written before the result code is examined, so it is stored even for results 2 and 3.
        app.getPreferences().setDriverId(authData.driverId);

        if(!app.getPreferences().isSessionOpened()) {
            // Without an open session, a leftover current order is cleared both in preferences,
            // where the id is reset to -1, and in the database.
            app.getPreferences().setCurrentOrderId(-1L);
            Order.deleteCurrentOrder();
        }

        switch (authData.resultCode) {
            case 1:
                // Posted sticky, so subscribers that register later still receive the successful
                // login.
                app.getEventBus().postSticky(new SocketEvents.AuthEvent());
                break;
            case 2:
                app.getEventBus().post(new MainService.StopEvent());
                // Removing sticky events ensures no earlier AuthEvent is delivered to later
                // subscribers after a rejected login.
                app.getEventBus().removeAllStickyEvents();
                app.getClient().close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.makeToast(app, app.getString(R.string.wrong_login_or_password));
                    }
                });
                break;
            case 3:
                app.getEventBus().post(new MainService.StopEvent());
                app.getEventBus().removeAllStickyEvents();
                app.getClient().close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.makeToast(app, app.getString(R.string.already_authentificated));
                    }
                });
                break;
        }

        // The null check comes first so that equals is never called on null; the uuid is written
        // only when it is missing or has changed.
        if(app.getPreferences().getPrefDriverUuid() == null
                || !app.getPreferences().getPrefDriverUuid().equals(authData.driverUuid)) {
            app.getPreferences().setPrefDriverUuid(authData.driverUuid);
        }
    }

}
