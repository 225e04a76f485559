/*
 * Shows the result of a call-to-dispatcher request as a toast: true gives the wait_for_call
 * message, false the action_not_allowed message.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.utils.Utils;

public class CallToDispatcherHandler extends AbstractPacketHandler<Boolean> {

    public CallToDispatcherHandler(App app) {
        super(app, Boolean.class);
    }

    @Override
    public void handle(Boolean packet) {
        String msg;

        if (packet) {
            msg = app.getString(R.string.wait_for_call);
            Utils.makeToast(app, msg);
        } else {
            msg = app.getString(R.string.action_not_allowed);
            Utils.makeToast(app, msg);
        }

    }
}
