package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.ServerPacket;

/**
 * The server ends the driver's connection; the packet carries no payload. The service stops and
 * the socket is closed, as after a refused login, so the client does not connect again by itself.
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
        app.getEventBus().post(new MainService.StopEvent());
        app.getEventBus().removeAllStickyEvents();
        app.getClient().close();
    }
}
