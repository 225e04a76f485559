/*
 * Reacts to the server's one-byte answer to a parking request by toasting action_not_allowed when
 * the result is an error or blocked.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.utils.Utils;

public class TakeParkingHandler extends AbstractPacketHandler<Byte> {

    private static final String TAG = "TakeParkingHandler";

    private static final byte RESULT_OK = 0x01;
    private static final byte RESULT_ERROR = 0x02;
    private static final byte RESULT_BLOCKED = 0x03;

    public TakeParkingHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte aByte) {
        switch (aByte) {
            // A success needs no feedback, and codes other than the three listed fall through the
            // switch silently.
            case RESULT_OK:
                break;
            case RESULT_BLOCKED:
            case RESULT_ERROR:
                Utils.makeToast(app, getString(R.string.action_not_allowed));
                break;
        }
    }

}
