/*
 * Holds one order decoded from a MessagePack message with fields at positions 0 to 13 and exposes
 * it through OrderData, so it can be handled like orders from other sources. Unlike
 * ExchangeOrderData, its message has no extras, payment types, seller name or destination list, so
 * those getters return fixed values or fresh empty lists. getDestinationAddress returns the single
 * field as it is, null included. The date string is parsed through TimeUtils on each getDate call.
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
public class MultiTaxiOrderData implements OrderData {
    @Index(0)
    public int orderId;

    @Index(1)
    public int orderType;

    @Index(2)
    public String address;

    @Index(3)
    public double lat;

    @Index(4)
    public double lng;

    @Index(5)
    public String date;

    /**
     * These -1 defaults are what an object built directly, rather than decoded, reports for car
     * type and parking ids.
     */
    @Index(6)
    public int carType = -1;

    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress;

    @Index(9)
    public Integer destinationParkingId = -1;

    @Index(10)
    public double price;

    @Index(11)
    public String note;

    @Index(12)
    public boolean acceptable = true;

    @Index(13)
    public int distance;

    @Override
    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getOrderType() {
        return orderType;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }

    @Override
    public int getCarType() {
        return carType;
    }

    @Override
    public int getParkingId() {
        return parkingId;
    }

    @Override
    public String getDestinationAddress() {
        return destinationAddress;
    }

    @Override
    public Integer getDestinationParkingId() {
        return destinationParkingId;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public List<Integer> getDriverExtras() {
        // Each call returns a fresh empty list, so callers see no extras and can change the list
        // freely.
        return new ArrayList<>();
    }

    @Override
    public List<Integer> getCarExtras() {
        return new ArrayList<>();
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isAcceptable() {
        return acceptable;
    }

    @Override
    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }

    @Override
    public String getSellerName() {
        // The seller name is a fixed constant, not taken from the message.
        return "MultiTaxi";
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public Order.Source getSource() {
        // Every order of this class reports the MULTI_TAXI source.
        return Order.Source.MULTI_TAXI;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return new ArrayList<>();
    }

    @Override
    public int getTime() {
        // This message carries no trip time, destination coordinates, discount or markup, so each
        // of these getters reports 0.
        return 0;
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
}
