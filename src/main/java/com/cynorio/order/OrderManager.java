/*
 * Builds and updates the stored Order records from socket payloads, along with their child rows:
 * pick-up and drop-off addresses, driver and car extras, and payment types. The OrderData
 * overloads of createOrder all lead into one builder, and the CurrentOrderData path goes through
 * setOrderDetails, which rewrites the detail fields, replaces the child rows and retunes the
 * taximeter. Status changes arrive as byte codes. The App preferences hold the id of the order in
 * progress, which createCurrentOrder, updateStatus and updateOrderStatusAndKind read and rewrite.
 */
package com.cynorio.order;

import android.util.Pair;

import com.activeandroid.query.Delete;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.CarType;
import com.cynorio.db.Order;
import com.cynorio.db.OrderCarExtra;
import com.cynorio.db.OrderDriverExtra;
import com.cynorio.db.OrderPaymentType;
import com.cynorio.db.OrderType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.AddressData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.OrderData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.taximeter.TaximeterHelper;

import java.util.Date;
import java.util.List;

public class OrderManager {

    public static Order createOrder(App app, OrderData data, Order.Status status, Order.Kind kind) {
        return createOrder(app, data, status, kind, true);
    }

    /**
     * The order is saved before extras and payment types are written, because those rows are
     * deleted and linked through order.getId().
     */
    public static Order createOrder(App app, OrderData data, Order.Status status, Order.Kind kind, boolean save) {
        Order order = new Order(data);
        order.type = OrderType.getOrderType(data.getOrderType());
        order.status = status;
        order.kind = kind;
        order.date = data.getDate();
        order.save(save);
        saveExtras(order, data.getDriverExtras(), data.getCarExtras());
        saveOrderPaymentTypes(order, data.getPaymentTypes());
        return order;
    }

    /**
     * Existing rows are deleted first, so the call replaces the extras. Calling it twice with the
     * same lists leaves one link per id, not two.
     */
    public static void saveExtras(Order order, List<Integer> driverExtras, List<Integer> carExtras) {
        OrderDriverExtra.delete(order.getId());
        OrderCarExtra.delete(order.getId());

        for (Integer id : driverExtras) {
            OrderDriverExtra.createOrderExtra(order, id);
        }
        for (Integer id : carExtras) {
            OrderCarExtra.createOrderExtra(order, id);
        }
    }

    /**
     * Old rows are removed before the null check, so a null list leaves the order with no payment
     * types. Each id is resolved through PaymentType.getPaymentType before its link row is
     * created.
     */
    private static void saveOrderPaymentTypes(Order order, List<Integer> paymentTypeIds) {
        OrderPaymentType.delete(order.getId());

        if (paymentTypeIds == null) return;

        for (Integer id : paymentTypeIds) {
            OrderPaymentType.create(order, PaymentType.getPaymentType(id));
        }
    }

    public static Order createOrder(App app, OrderData data, Order.Kind kind) {
        return createOrder(app, data, Order.Status.NEW, kind, true);
    }

    public static Order createOrder(App app, OrderData data, Order.Kind kind, boolean save) {
        return createOrder(app, data, Order.Status.NEW, kind, save);
    }

    public static Order createOrder(App app, CurrentOrderData data) {
        return createOrder(app, data, Order.Kind.NONE, false);
    }

    public static Order createOrder(App app, CurrentOrderData data, Order.Kind kind, boolean save) {
        Order order = new Order();
        order.kind = kind;
        order.save(save);
        setOrderDetails(app, order, data.orderDetailsData);
        return order;
    }

    /**
     * The taximeter is switched only after the details are copied, so it sees the tariff just set
     * on the order.
     */
    public static void setOrderDetails(App app, Order order, OrderDetailsData data) {
        setOrderDetails(order, app, data, app.getString(R.string.default_address));
        TaximeterHelper.changeTaximeterTariff(app, order, app.getTaximeter());
    }

    /**
     * Copies the detail fields, rebuilds the addresses, extras and payment types, and saves the
     * order once at the end. If data has no destination addresses, a single TO address with
     * coordinates 0,0 and the given text is stored instead.
     */
    public static void setOrderDetails(Order order, App app, OrderDetailsData data, String defaultDestinationAddress) {
        order.client = data.client;
        order.price = data.price;
        order.note = data.note != null ? data.note : "";
        order.date = data.getDate();
        order.address = data.addressFrom;
        // This check reads the order's source from before this call, because source is only
        // overwritten from data further down. An order already marked UPUP or RBT keeps its stored
        // tariff.
        if (order.source != Order.Source.UPUP && order.source != Order.Source.RBT)
            order.tariff = Tariff.getTariff(data.tariff);
        order.orderId = data.orderId;
        order.discountSum = data.discountSum;
        order.discountPercent = data.discountPercent;
        order.phoneNumber = data.phoneNumber;
        order.type = OrderType.getOrderType(data.orderType);
        order.distance = data.distance;
        order.clientBonusBalance = data.clientBonusBalance;
        order.source = Order.Source.get(data.source);
        order.transfer = data.transfer;
        order.markupAmount = data.markupAmount;
        order.markupPercent = data.markupPercent;
        order.bankCardPaymentState = Order.BankCardPaymentState.get(data.bankCardPaymentState);
        order.bankCardPaymentAmount = data.bankCardPaymentAmount;
        order.bonusesPaymentAmount = data.bonusesPaymentAmount;

        // Addresses are deleted and rebuilt rather than merged, so a shorter route from the server
        // leaves no old stops behind.
        deleteAddresses(order);
        savePickUpAddress(order, data);
        saveDropOffAddress(order, data);
        if (data.destinationAddresses.size() == 0) {
            saveDefaultDropOffAddress(order, defaultDestinationAddress);
        }

        saveExtras(order, data.driverExtras, data.carExtras);
        saveOrderPaymentTypes(order, data.paymentTypes);

        order.save();
    }

    public static void deleteAddresses(Order order) {
        new Delete()
                .from(Address.class)
                .where("OrderId = ?", order.getId())
                .execute();
    }

    public static void savePickUpAddress(Order order, OrderDetailsData data) {
        //Add pickup address
        order.parking = Parking.getByParkingId(data.parkingFrom);
        order.lat = data.latFrom;
        order.lng = data.lngFrom;
        Address pickUp = new Address();
        pickUp.type = Address.Type.FROM;
        pickUp.address = data.addressFrom;
        pickUp.lat = data.latFrom;
        pickUp.lng = data.lngFrom;
        pickUp.order = order;
        pickUp.save();
    }

    public static void saveDropOffAddress(Order order, OrderDetailsData data) {
        for (AddressData addressData : data.destinationAddresses) {
            Address address = new Address(addressData);
            address.order = order;
            address.type = Address.Type.TO;
            address.save();
        }

        // The destination parking comes from the last stop. With three destinations, index 2 is
        // used; with none, destinationParking keeps its previous value.
        int size = data.destinationAddresses.size();
        if (size > 0) {
            order.destinationParking = Parking.getByParkingId(data.destinationAddresses.get(size - 1).parking);
        }

    }

    public static void saveDefaultDropOffAddress(Order order, String defaultDestinationAddress) {
        Address address = new Address();
        address.type = Address.Type.TO;
        address.lng = 0;
        address.lat = 0;
        address.order = order;
        address.address = defaultDestinationAddress;
        address.save();
    }

    /**
     * When the order is newly created, the taximeter is stopped and reset so the meter from a
     * previous ride is not carried over. When the order differs from the stored current order,
     * Order.deleteCurrentOrder runs first. Car type, status and details are then applied, and the
     * order's id is stored as the current order.
     */
    public static Order createCurrentOrder(App app, CurrentOrderData data) {
        Pair<Order, Boolean> newOrder = getOrCreateOrder(data);
        Order order = newOrder.first;

        if (newOrder.second) {
            app.getTaximeter().stopAndReset();
        }

        if (order.getId() != app.getPreferences().getCurrentOrderId()) {
            Order.deleteCurrentOrder();
        }

        order.carType = CarType.getById(data.autoType);
        updateStatus(order, data.orderStatus);
        setOrderDetails(app, order, data.orderDetailsData);
        app.getPreferences().setCurrentOrderId(order.getId());
        return order;
    }

    /**
     * Looks the order up by its server order id. The second element is true only when none was
     * found and a new order with kind NONE was made through save(false).
     */
    public static Pair<Order, Boolean> getOrCreateOrder(CurrentOrderData data) {
        boolean isDeleted = false;
        Order order = Order.getOrderById(data.orderDetailsData.orderId);
        if (order == null) {
            order = new Order();
            order.kind = Order.Kind.NONE;
            order.save(false);
            isDeleted = true;
        }
        return new Pair<>(order, isDeleted);
    }

    /**
     * Code 2 sets PERFORMING and clears kind to NONE, 3 sets ARRIVED and 4 sets ON_ROUTE. Any
     * other code leaves the status as it is, but the order is still saved with save(false).
     */
    public static Order updateStatus(Order order, byte status) {
        switch (status) {
            case 2:
                order.status = Order.Status.PERFORMING;
                order.kind = Order.Kind.NONE;
                break;
            case 3:
                order.status = Order.Status.ARRIVED;
                break;
            case 4:
                order.status = Order.Status.ON_ROUTE;
                break;
        }
        order.save(false);

        return order;
    }

    /**
     * Unlike the overload above, this one stamps the time each state is reached and makes the
     * order the current one for codes 2–4. Code 5 marks the order DONE, sets the current id to -1,
     * and stops and resets the taximeter. An unknown orderId returns null and changes nothing.
     */
    public static Order updateStatus(App app, int orderId, byte orderStatus) {
        Order order = Order.getOrderById(orderId);
        if (order != null) {
            switch (orderStatus) {
                case 2:
                    order.startPerformingDate = new Date();
                    order.status = Order.Status.PERFORMING;
                    order.kind = Order.Kind.NONE;
                    app.getPreferences().setCurrentOrderId(order.getId());
                    break;
                case 3:
                    order.arrivedDate = new Date();
                    order.status = Order.Status.ARRIVED;
                    app.getPreferences().setCurrentOrderId(order.getId());
                    break;
                case 4:
                    order.onRouteDate = new Date();
                    order.status = Order.Status.ON_ROUTE;
                    app.getPreferences().setCurrentOrderId(order.getId());
                    break;
                case 5:
                    order.status = Order.Status.DONE;
                    app.getPreferences().setCurrentOrderId(-1L);
                    app.getTaximeter().stopAndReset();
                    break;
            }
            order.save();
        }
        return order;
    }

    /**
     * The order becomes current and PERFORMING only when no order is current (id ≤ 0) or it
     * already is this one, and OrderHelper.canStartPerforming allows it. Otherwise it becomes
     * RESERVED/ACCEPTED. Nothing is saved here, so the caller must save the order.
     */
    public static void updateOrderStatusAndKind(App app, Order order) {
        long currentOrderId = app.getPreferences().getCurrentOrderId();

        if ((currentOrderId <= 0 || currentOrderId == order.getId()) && OrderHelper.canStartPerforming(order)) {
            order.kind = Order.Kind.NONE;
            order.status = Order.Status.PERFORMING;
            app.getPreferences().setCurrentOrderId(order.getId());
        } else {
            order.kind = Order.Kind.RESERVED;
            order.status = Order.Status.ACCEPTED;
        }
    }

}
