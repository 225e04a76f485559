/*
 * Holds the full details of one order decoded from a MessagePack message, with positions 0 to 21
 * required and 22 to 26 optional. Besides the fields, getDate parses the date string through
 * TimeUtils on each call.
 */
package com.cynorio.socket.data;

import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class OrderDetailsData {

    @Index(0)
    public int orderId;

    @Index(1)
    public String client;

    @Index(2)
    public String addressFrom;

    /**
     * parkingFrom, like orderType, distance and clientBonusBalance, is boxed so it can be null;
     * unboxing it without a check throws NullPointerException.
     */
    @Index(3)
    public Integer parkingFrom;

    @Index(4)
    public double latFrom;

    @Index(5)
    public double lngFrom;

    @Index(6)
    public List<AddressData> destinationAddresses;

    @Index(7)
    public double price;

    @Index(8)
    public String note;

    @Index(9)
    public String date;

    @Index(10)
    public int source;

    /**
     * -1 is what an object built directly reports when no tariff is set.
     */
    @Index(11)
    public int tariff = -1;

    @Index(12)
    public List<Integer> driverExtras;

    @Index(13)
    public List<Integer> carExtras;

    @Index(14)
    public double discountSum;

    @Index(15)
    public double discountPercent;

    @Index(16)
    public String phoneNumber;

    @Index(17)
    public Integer orderType;

    @Index(18)
    public Integer distance;

    @Index(19)
    public Double clientBonusBalance;

    @Index(20)
    public List<Integer> paymentTypes;

    @Index(21)
    public boolean transfer;

    /**
     * The optional trailing fields may be missing from a message and then stay 0.
     */
    @Index(22)
    @Optional
    public float markupAmount;

    @Index(23)
    @Optional
    public float markupPercent;

    @Index(24)
    @Optional
    public int bankCardPaymentState;

    @Index(25)
    @Optional
    public float bankCardPaymentAmount;

    @Index(26)
    @Optional
    public double bonusesPaymentAmount;

    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }
}
