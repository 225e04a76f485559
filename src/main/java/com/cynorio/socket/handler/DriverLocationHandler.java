/*
 * Answers a server packet by sending the device's last known location back as a
 * DriverLocationPacket. The handle(Object) overload does nothing, so only the ServerPacket
 * overload does any work.
 */
package com.cynorio.socket.handler;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.socket.packet.ServerPacket;

public class DriverLocationHandler extends AbstractPacketHandler {

    public DriverLocationHandler(App app) {
        super(app);
    }

    @Override
    public void handle(Object o) {
        //do nothing
    }

    @Override
    public void handle(ServerPacket packet) {
        Location location = app.getLocationManager().getLastLocation();
        // No packet is sent while the location manager has no last location.
        if (location != null) {
            app.getClient().send(new DriverLocationPacket(app, location));
        }
    }
}
