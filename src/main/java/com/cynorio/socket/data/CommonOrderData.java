/*
 * MessagePack model of an order sent by the server. @Index fixes each field's position in the
 * packed array, and the @Optional fields from index 15 onward keep their Java initial values when
 * the sender leaves them out. Most OrderData getters return fields as decoded, but a few derive
 * values. getDestinationAddress merges the list of stops with the final address, getDate parses
 * the date string through TimeUtils, and a non-positive time is reported as 60. The source is
 * always OWN and the seller name is null.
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
public class CommonOrderData implements OrderData {
    @Index(0) public int orderId;
    @Index(1) public int orderType;
    @Index(2) public String address;
    @Index(3) public double lat;
    @Index(4) public double lng;
    @Index(5) public String date;
    @Index(6) public int carType = -1;
    @Index(7) public int parkingId = -1;
    @Index(8) public String destinationAddress;
    @Index(9) public Integer destinationParkingId = -1;
    @Index(10) public double price;
    @Index(11) public List<Integer> driverExtras;
    @Index(12) public List<Integer> carExtras;
    @Index(13) public String note;
    @Index(14) public boolean acceptable = true;
    @Index(15) @Optional public int distance;
    @Index(16) @Optional public List<Integer> paymentTypes;
    @Index(17) @Optional public float markupAmount;
    @Index(18) @Optional public float markupPercent;
    @Index(19) @Optional public List<String> destinations;
    @Index(20) @Optional public float discountAmount;
    @Index(21) @Optional public float discountPercent;
    @Index(22) @Optional public int time;
    @Index(23) @Optional public float destinationLat;
    @Index(24) @Optional public float destinationLng;

    public int getOrderId() {
        return orderId;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getDestinationLat() {
        return destinationLat;
    }

    public double getDestinationLng() {
        return destinationLng;
    }

    public double getLng() {
        return lng;
    }

    public int getCarType() {
        return carType;
    }

    public int getParkingId() {
        return parkingId;
    }

    /**
     * Joins the destinations list with newlines, then appends destinationAddress, adding a
     * separator only when both parts exist. For example, ["A","B"] with "C" gives A, B and C on
     * three lines, and ["A"] with a null address gives "A". A null or empty list with a null
     * address gives an empty string, never null.
     */
    public String getDestinationAddress() {
        StringBuilder builder = new StringBuilder();
        if (destinations != null && !destinations.isEmpty()) {
            builder.append(TextUtils.join("\n", destinations));
            if (destinationAddress != null) {
                builder.append("\n");
            }
        }
        if (destinationAddress != null) {
            builder.append(destinationAddress);
        }
        return builder.toString();
    }

    public Integer getDestinationParkingId() {
        return destinationParkingId;
    }

    public double getPrice() {
        return price;
    }

    public List<Integer> getDriverExtras() {
        return driverExtras;
    }

    public List<Integer> getCarExtras() {
        return carExtras;
    }

    public String getNote() {
        return note;
    }

    public boolean isAcceptable() {
        return acceptable;
    }

    /**
     * Parses the date string again on every call. The result, including for a null date, is
     * whatever TimeUtils.stringToDate returns.
     */
    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Fixed for this class, whatever was decoded.
     */
    public Order.Source getSource() {
        return Order.Source.OWN;
    }

    public List<Integer> getPaymentTypes() {
        return paymentTypes;
    }

    public float getMarkupPercent() {
        return markupPercent;
    }

    public float getMarkupAmount() {
        return markupAmount;
    }

    public float getDiscountPercent() {
        return discountPercent;
    }

    public float getDiscountAmount() {
        return discountAmount;
    }

    /**
     * A zero or negative time, which includes an omitted field, is reported as 60. For example, 45
     * stays 45 and 0 becomes 60.
     */
    public int getTime() {
        return (time > 0) ? time : 60;
    }

    /**
     * This order kind has no seller, so callers must handle null.
     */
    @Override
    public String getSellerName() {
        return null;
    }
}
