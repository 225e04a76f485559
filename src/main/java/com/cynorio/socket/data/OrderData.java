/*
 * Common read-only view of an order, implemented by ExchangeOrderData and MultiTaxiOrderData, so
 * callers can read ids, addresses, coordinates, price, extras, payment types and price adjustments
 * without knowing the source, which getSource reports.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;

import java.util.Date;
import java.util.List;

public interface OrderData {
    int getOrderId();

    int getOrderType();

    String getAddress();

    double getLat();

    double getLng();

    int getCarType();

    int getParkingId();

    /**
     * Results differ by implementation: ExchangeOrderData builds a string that may be empty, while
     * MultiTaxiOrderData returns its field as it is, which may be null.
     */
    String getDestinationAddress();

    Integer getDestinationParkingId();

    double getPrice();

    List<Integer> getDriverExtras();

    List<Integer> getCarExtras();

    String getNote();

    boolean isAcceptable();

    Date getDate();

    String getSellerName();

    int getDistance();

    Order.Source getSource();

    List<Integer> getPaymentTypes();

    int getTime();

    double getDestinationLat();

    double getDestinationLng();

    float getDiscountAmount();

    float getDiscountPercent();

    float getMarkupAmount();

    float getMarkupPercent();
}
