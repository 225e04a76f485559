/*
 * Carries a reserved order received as a six-element MessagePack array and presents it as an
 * OrderData with source OWN. Only the id, type, address, date, car type and parking are carried.
 * Every other getter returns a constant: zero coordinates, price and distance; null destination,
 * note and seller; empty extras lists; and acceptable set to true. The date is parsed from its
 * string on each call.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ReservedOrderData implements OrderData {
    @Index(0)
    public int orderId;
    @Index(1)
    public int orderType;
    @Index(2)
    public String address;
    @Index(3)
    public String date;
    /**
     * Exposed through getCarType rather than under its own name; -1 holds until unpacking assigns
     * it.
     */
    @Index(4)
    public int autoTypeId = -1;
    @Index(5)
    public int parkingId = -1;

    @Override
    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getOrderType() {
        return orderType;
    }

    @Override
    public Order.Source getSource() {
        return Order.Source.OWN;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public double getLat() {
        return 0;
    }

    @Override
    public double getLng() {
        return 0;
    }

    @Override
    public String getDestinationAddress() {
        return null;
    }

    @Override
    public double getDestinationLat() {
        return 0;
    }

    @Override
    public double getDestinationLng() {
        return 0;
    }

    @Override
    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }

    @Override
    public int getTime() {
        return 0;
    }

    @Override
    public int getCarType() {
        return autoTypeId;
    }

    @Override
    public int getParkingId() {
        return parkingId;
    }

    @Override
    public Integer getDestinationParkingId() {
        // Returns 0 here, whereas the other order classes start this value at -1.
        return 0;
    }

    @Override
    public int getDistance() {
        return 0;
    }

    @Override
    public double getPrice() {
        return 0;
    }

    @Override
    public float getDiscountAmount() {
        return 0;
    }

    @Override
    public float getDiscountPercent() {
        return 0;
    }

    @Override
    public float getMarkupAmount() {
        return 0;
    }

    @Override
    public float getMarkupPercent() {
        return 0;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return null;
    }

    @Override
    public List<Integer> getDriverExtras() {
        // A new empty list on each call, while getPaymentTypes above returns null, so list getters
        // in this class differ between null and empty.
        return new ArrayList<>();
    }

    @Override
    public List<Integer> getCarExtras() {
        return new ArrayList<>();
    }

    @Override
    public String getNote() {
        return null;
    }

    @Override
    public boolean isAcceptable() {
        return true;
    }

    @Override
    public String getSellerName() {
        return null;
    }
}
