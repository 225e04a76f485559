package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.utils.TimeUtils;

import java.util.Date;

/**
 * The payload is the date the driver's ban ends, in the server's date format. A date still ahead
 * bans the driver until then; a past or empty date lifts the ban.
 */
public class BanHandler extends AbstractPacketHandler<String> {

    public BanHandler(App app) {
        super(app, String.class);
    }

    @Override
    public void handle(String unbanDate) {
        Date date = TimeUtils.stringToDate(unbanDate);

        // A date that does not parse leaves the previously stored unban date as it was.
        if (date != null) {
            app.getPreferences().setUnbanDate(date);
        }
        // The driver counts as banned only while the date is ahead, checked once when the packet
        // arrives.
        app.getPreferences().setBanned(date != null && date.after(new Date()));
    }
}
