/*
 * On a successful result, creates the current order from the packet, starts its taximeter when the
 * order uses one, applies the zone the server named, and opens the order screen on the UI thread.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.IllegitimateOrderData;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.Utils;

/**
 * Handles the server's verdict on a driver-initiated order; any result other than 0 is shown as
 * not allowed.
 */
public class IllegitimateOrderHandler extends AbstractPacketHandler<IllegitimateOrderData> {

    private static final int RESULT_OK = 0;

    public IllegitimateOrderHandler(App app) {
        super(app, IllegitimateOrderData.class);
        // The new CurrentOrderHandler is not stored, so only the effects of its constructor
        // remain.
        new CurrentOrderHandler(app);
    }

    @Override
    public void handle(IllegitimateOrderData data) {
        if (data.result == RESULT_OK) {
            final Order order = OrderManager.createCurrentOrder(app, data.orderData);
            if (TaximeterHelper.isUseTaximeter(app, order)) {
                TaximeterHelper.startTaximeter(app, app.getTaximeter(), order, order.tariff);

                // The tariff is read back from the taximeter after it starts, not from
                // order.tariff, so the zone lookup uses the tariff the taximeter actually holds.
                Tariff tariff = app.getTaximeter().getTariff();

                // The zone is set only when the taximeter has a tariff and the zone id is
                // positive; a zone id of 0 or less leaves the zone as the taximeter started it.
                if(tariff != null && data.zoneId > 0) {
                    TariffZone zone = TariffZone.getTariffZone(tariff.tariffId, data.zoneId);
                    TaximeterHelper.setTariffZone(app.getTaximeter(), order, zone);
                }
            }
            // The order screen opens after success whether or not the taximeter was used.
            startOrderActivity(order);
        }
        else {
            Utils.makeToast(app, app.getString(R.string.action_not_allowed));
        }
    }

    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                // Opens the order screen on its tab with index 2.
                intent.putExtra("extra_tab", 2);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }
}
