/*
 * Stores a tariff pushed by the server and links it to order types inside one ActiveAndroid
 * transaction. If a tariff with the same id already exists, nothing is written. Otherwise the
 * tariff is created, and a TariffOrderType row is saved for each order type whose tariff list
 * contains the new id.
 */
package com.cynorio.socket.handler;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.db.OrderType;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffOrderType;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.TariffOrdersData;

public class AddTariffHandler extends AbstractPacketHandler<TariffOrdersData> {
    private static final String TAG = "AddTariffHandler";

    public AddTariffHandler(App app) {
        super(app, TariffOrdersData.class);
    }

    @Override
    public void handle(TariffOrdersData tariffOrdersData) {
        saveConfig(tariffOrdersData);
    }

    private void saveConfig(TariffOrdersData configUpdate) {
        Log.d(TAG, "Tariff updated. New config: " + configUpdate.toString());

        // If any step throws, setTransactionSuccessful is skipped, so endTransaction in finally
        // rolls back every insert; the exception is only printed.
        ActiveAndroid.beginTransaction();

        try {

            Tariff tariff = Tariff.getTariff(configUpdate.tariff.tariffId);
            // An already stored tariff is kept as it is, so a packet repeating its id adds neither
            // a tariff nor links.
            if (tariff == null) {
                Tariff newTariff = Tariff.createTariff(configUpdate.tariff);

                // link the new tariff to every order type that lists it
                for (OrderTypeData orderTypeData : configUpdate.orderTypes) {
                    if (orderTypeData.tariffs.contains(newTariff.tariffId)) {

                        OrderType orderType = OrderType.getOrderType(orderTypeData.id);
                        (new TariffOrderType(newTariff, orderType)).save();
                    }
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }
}
