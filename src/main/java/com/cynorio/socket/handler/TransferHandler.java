/*
 * Stores an order transfer sent by the server and, when it carries an order, starts the taximeter
 * on that order with the order's own tariff.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.TransferData;
import com.cynorio.taximeter.TaximeterHelper;

public class TransferHandler extends AbstractPacketHandler<TransferData> {

    public TransferHandler(App app) {
        super(app, TransferData.class);
    }

    @Override
    public void handle(TransferData data) {
        // Returning early on 0 keeps createTransfer from running for an empty id.
        if (data.transferId == 0) {
            return;
        }

        Transfer transfer = Transfer.createTransfer(data);
        if (transfer.order != null) {
            TaximeterHelper.startTaximeter(app, app.getTaximeter(), transfer.order, transfer.order.tariff);
        }
    }

}
