/*
 * Turns a rating-change message from the server into a toast showing the signed change and the
 * current rating, then plays a notification sound.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.socket.data.RatingData;
import com.cynorio.utils.Utils;

public class RatingHandler extends AbstractPacketHandler<RatingData> {

    private static final String TAG = "RatingHandler";

    public RatingHandler(App app) {
        super(app, RatingData.class);
    }

    @Override
    public void handle(final RatingData data) {
        // The whole message is built, shown and followed by the sound inside a runnable posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();

                // Zero counts as an addition; a negative change uses the subtraction text with its
                // absolute value, so -3 fills rating_sub with 3.
                if (data.rating >= 0) {
                    builder.append(String.format(getString(R.string.rating_add), data.rating));
                } else {
                    builder.append(String.format(getString(R.string.rating_sub), Math.abs(data.rating)));
                }

                builder.append("\n");
                builder.append(String.format(getString(R.string.current_rating), data.value));

                Utils.makeToast(app, builder.toString());
                Utils.makeToast(app, builder.toString());

                SoundManager soundManager = new SoundManager(app);
                soundManager.playNotificationSound(0x1);
            }
        });
    }

}
