/*
 * Records that the server opened the session and stores the car type it reports, falling back to
 * -1 when the id matches no known CarType.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.CarType;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

public class SessionOpenedHandler extends AbstractPacketHandler<SessionOpenedHandler.Data> {

    private static final String TAG = "SessionOpenedHandler";

    public SessionOpenedHandler(App app) {
        super(app, Data.class);
    }

    @Override
    public void handle(Data data) {
        CarType carType = CarType.getById(data.autoType);
        app.getPreferences().setCarType(carType != null ? carType.getId() : -1);
        app.getPreferences().setSessionOpened(true);
    }

    /**
     * MessagePack body decoded by index: a date string, then the car type id.
     */
    @Message
    public static class Data {
        @Index(0)
        public String date;

        @Index(1)
        public int autoType;
    }

}
