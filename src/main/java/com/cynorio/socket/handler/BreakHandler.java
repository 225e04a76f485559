/*
 * Applies the break state sent by the server, storing it in preferences.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.utils.Utils;

public class BreakHandler extends AbstractPacketHandler<Boolean> {
    private static final String TAG = "BreakHandler";

    public BreakHandler(App app) {
        super(app, Boolean.class);
    }

    @Override
    public void handle(Boolean packet) {
        Boolean breakState = packet;

        // If the value equals the stored state, an action_not_allowed toast is shown, but the
        // value is still written.
        if(app.getPreferences().isTakeBreak() == breakState) {
            Utils.makeToast(app, getString(R.string.action_not_allowed));
        }

        app.getPreferences().setTakeBreak(breakState);
    }

}
