/*
 * Carries one order received as a MessagePack array and exposes it as OrderData with its source
 * fixed to UPUP. Its fields and @Index positions match RbtOrderData one for one, so both sources
 * unpack from the same array layout. Index 17 is @Optional, which leaves destinations null when it
 * is absent. Discounts, markups, destination coordinates and time report zero, and payment types
 * report null. The date is parsed from its string on every call.
 */
package com.cynorio.socket.data;

import android.text.TextUtils;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class UpUpOrderData implements OrderData {
    @Index(0) public int orderId;
    @Index(1) public int orderType;
    @Index(2) public String address;
    @Index(3) public double lat;
    @Index(4) public double lng;
    @Index(5) public String date;
    /**
     * -1 stays only until unpacking assigns the field; parkingId and destinationParkingId start
     * the same way, and acceptable starts as true.
     */
    @Index(6) public int carType = -1;
    @Index(7) public int parkingId = -1;
    @Index(8) public String destinationAddress;
    @Index(9) public Integer destinationParkingId = -1;
    @Index(10) public double price;
    @Index(11) public List<Integer> driverExtras;
    @Index(12) public List<Integer> carExtras;
    @Index(13) public String note;
    @Index(14) public boolean acceptable = true;
    @Index(15) public String sellerName;
    @Index(16) public int distance;
    /**
     * Intermediate stops, in order, that getDestinationAddress places before destinationAddress.
     */
    @Index(17) @Optional public List<String> destinations;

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
        return Order.Source.UPUP;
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

    /**
     * Joins the intermediate destinations and the final address with newlines. For example,
     * ["A","B"] with destinationAddress "C" gives "A\nB\nC". If destinationAddress is null, only
     * the destinations are joined, or null is returned when there are none.
     */
    @Override
    public String getDestinationAddress() {
        // The null-address case returns early so that no trailing newline is written. An order
        // with no destination at all then yields null, not the empty string that RbtOrderData
        // gives.
        if (destinationAddress == null) {
            return destinations != null && !destinations.isEmpty() ? TextUtils.join("\n", destinations) : null;
        }
        StringBuilder stringBuilder = new StringBuilder();

        if (destinations != null && !destinations.isEmpty()) {
            // An address is known to follow below, so the newline can be appended unconditionally;
            // for example, ["A"] and "C" give "A\nC".
            stringBuilder.append(TextUtils.join("\n", destinations)).append("\n");
        }
        stringBuilder.append(destinationAddress);
        return stringBuilder.toString();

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
        // Parsed from the raw string on every call rather than stored.
        return TimeUtils.stringToDate(date);
    }

    @Override
    public int getTime() {
        return 0;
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
    public Integer getDestinationParkingId() {
        return destinationParkingId;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public double getPrice() {
        return price;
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
        return driverExtras;
    }

    @Override
    public List<Integer> getCarExtras() {
        return carExtras;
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
    public String getSellerName() {
        return sellerName;
    }
}
