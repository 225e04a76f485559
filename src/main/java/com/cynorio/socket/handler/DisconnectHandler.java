package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.ServerPacket;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.utils.Utils;

/**
 * The server ends the driver's connection; the packet carries no payload. The service stops and
 * the socket is closed, as after a refused login, so the client does not connect again by itself;
 * the driver is told and the log-in screen replaces the app's screens.
 */
public class DisconnectHandler extends AbstractPacketHandler {

    public DisconnectHandler(App app) {
        super(app);
    }

    @Override
    public void handle(Object o) {
        //do nothing
    }

    @Override
    public void handle(ServerPacket packet) {
        // The service is stopped before the socket is closed.
        app.getEventBus().post(new MainService.StopEvent());
        // Otherwise sticky events would be delivered again to the screens opened next, such as the
        // log-in screen.
        app.getEventBus().removeAllStickyEvents();
        app.getClient().close();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.makeToast(app, app.getString(R.string.disconnected_by_server));
                // NEW_TASK is required to start an activity from the application context.
                // CLEAR_TASK drops every screen behind the log-in screen.
                app.startActivity(new Intent(app, AuthActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
    }
}
