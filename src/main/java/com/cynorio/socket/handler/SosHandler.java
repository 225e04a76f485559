/*
 * Sets the stored danger flag from a one-byte server code: 0 clears it, 1 sets it, and any other
 * value leaves it unchanged.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;

public class SosHandler extends AbstractPacketHandler<Byte> {

    public SosHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte code) {
        switch (code) {
            case 0x00: {
                app.getPreferences().setInDanger(false);
            } break;
            case 0x01: {
                app.getPreferences().setInDanger(true);
            } break;
        }
    }

}
