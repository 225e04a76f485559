/*
 * Client packet that takes a snapshot of a taximeter for one order and sends it under
 * PUSH_TAXIMETER_STATE. The constructor does all the work: TaximeterHelper serializes the
 * taximeter against the order, selected fields are copied into a new TaximeterData, and the build
 * time is stamped on it. getData only returns that prepared object.
 */
package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStateData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.utils.TimeUtils;

import java.util.Date;

public class PushTaximeterStatePacket extends ClientPacket<TaximeterData> {

    private final TaximeterData data;

    public PushTaximeterStatePacket(App app, Order order, Taximeter taximeter) {
        TaximeterStateData taximeterStateData = TaximeterHelper.serializeTaximeter(app, taximeter, order);
        data = new TaximeterData();
        data.orderId = order.orderId;
        // The int cast truncates the waiting minutes, so 4.8 becomes 4.
        data.waitingMinutes = (int) taximeterStateData.waitingMinutes;
        data.price = taximeterStateData.price;
        data.statements = taximeterStateData.statements;
        // The timestamp is the moment the packet is built, not the moment it is sent.
        data.time = TimeUtils.dateToString(new Date());
    }

    @Override
    public TaximeterData getData() {
        return data;
    }

    @Override
    public byte getCode() {
        return PacketCode.PUSH_TAXIMETER_STATE;
    }
}
