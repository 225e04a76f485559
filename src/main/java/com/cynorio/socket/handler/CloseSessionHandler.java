package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.utils.Utils;

/**
 * The payload is a single result byte: 1 means the session is closed (on the driver's request or
 * by the dispatcher), 2 that closing is not allowed; anything else is ignored.
 */
public class CloseSessionHandler extends AbstractPacketHandler<Byte> {

    private static final byte RESULT_OK = 1;
    private static final byte RESULT_NOT_ALLOWED = 2;

    public CloseSessionHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte result) {
        // Only result 1 changes state; result 2 only informs the driver.
        switch (result) {
            case RESULT_OK:
                // The session is marked closed only after the server confirms it.
                app.getPreferences().setSessionOpened(false);
                break;
            case RESULT_NOT_ALLOWED:
                Utils.makeToast(app, getString(R.string.action_not_allowed));
                break;
        }
    }
}
