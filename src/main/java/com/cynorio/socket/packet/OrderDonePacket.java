/*
 * Reports a finished order with its payments and a serialized taximeter state under code 0x20.
 */
package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.OrderDoneData;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;

import java.util.List;

public class OrderDonePacket extends ClientPacket<OrderDoneData> {

    private OrderDoneData data;

    public OrderDonePacket(App app, Order order, List<PaymentData> payments, Taximeter taximeter) {
        data = new OrderDoneData();
        data.orderId = order.orderId;
        data.payments = payments;
        // The taximeter is serialized in the constructor, so the packet carries its state at
        // creation time, not at send time.
        data.taximeterState = TaximeterHelper.serializeTaximeter(app, taximeter, order);
    }

    @Override
    public OrderDoneData getData() {
        return data;
    }

    @Override
    public byte getCode() {
        return 0x20;
    }

}
