/*
 * Holds one order decoded from a MessagePack message, with fields at fixed positions 0 to 18, and
 * exposes it through OrderData so code that reads orders need not know where it came from. Most
 * getters return fields directly. getDestinationAddress merges the optional destination list with
 * the single destination address, and getDate parses the date string through TimeUtils. The trip
 * time, destination coordinate, discount and markup getters return zero because no field holds
 * them.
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
public class ExchangeOrderData implements OrderData {
    @Index(0)
    public int orderId;

    @Index(1)
    public int orderType;

    @Index(2)
    public String address; //Откуда

    @Index(3)
    public double lat;

    @Index(4)
    public double lng;

    @Index(5)
    public String date;

    /**
     * These -1 defaults are what an object built in code, rather than decoded, reports for car
     * type and parking ids.
     */
    @Index(6)
    public int carType = -1;

    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress; //Куда

    @Index(9)
    public Integer destinationParkingId = -1;

    @Index(10)
    public double price;

    @Index(11)
    public List<Integer> driverExtras;

    @Index(12)
    public List<Integer> carExtras;

    @Index(13)
    public String note;

    @Index(14)
    public boolean acceptable = true;

    @Index(15)
    public String sellerName;

    @Index(16)
    public int distance;

    @Index(17)
    @Optional
    public List<Integer> paymentTypes;

    @Index(18)
    @Optional
    public List<String> destinations;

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
        // Joins the destinations entries with newlines and adds one more newline only if
        // destinationAddress follows. For example, ["A","B"] with "C" gives "A\nB\nC", and a null
        // list with a null address gives an empty string, not null.
        StringBuilder stringBuilder = new StringBuilder();
        if (destinations != null && !destinations.isEmpty()) {
            stringBuilder.append(TextUtils.join("\n", destinations));
            if (destinationAddress != null) {
                stringBuilder.append("\n");
            }
        }

        // A null destinationAddress is left out.
        if (destinationAddress != null) {
            stringBuilder.append(destinationAddress);
        }

        return stringBuilder.toString();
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
    public Date getDate() {
        // The raw string is parsed again on every call, so nothing is cached in this object.
        return TimeUtils.stringToDate(date);
    }

    @Override
    public String getSellerName() {
        return sellerName;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public Order.Source getSource() {
        // Every order of this class reports the exchange source, whatever the message holds.
        return Order.Source.EXCHANGE;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return paymentTypes;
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
