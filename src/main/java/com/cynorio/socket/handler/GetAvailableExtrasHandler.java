/*
 * Publishes each non-null list of available extras as a sticky event on the app's event bus, so
 * subscribers that register later still get the latest list.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.data.ExtrasList;

public class GetAvailableExtrasHandler extends AbstractPacketHandler<ExtrasList>{

    public GetAvailableExtrasHandler(App app) {
        super(app, ExtrasList.class);
    }

    @Override
    public void handle(ExtrasList extrasList) {
        if (extrasList != null)
            app.getEventBus().postSticky(new SocketEvents.GetExtrasEvent(extrasList));
    }
}
