/*
 * Stores taxi orders received from the server in the Orders table and answers the app's queries
 * for the current order, reserved orders, broadcast orders per tab, destinations and extras.
 * Orders are built from OrderData by the second constructor and saved through the ORM. Lookups
 * such as getOrderById and deleteOrder use the server orderId column. Address lookups use the row
 * Id from getId(). Kind and Status together decide which list an order falls into, and each delete
 * helper removes the rows of its matching query. The transient lists hold related data in memory
 * only and are not columns.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.socket.data.OrderData;
import com.cynorio.taximeter.TaximeterCalcMethod;
import com.cynorio.ui.listItemTemplate.Connectable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.msgpack.annotation.Optional;

@Table(name = "Orders")
public class Order extends Model implements Connectable {
    /**
     * ID состояния (значение по умолчанию), если нет заказа
     */
    public final static int ORDER_ID_NONE = -1;

    @Column(name = "StartPerformingDate")
    public Date startPerformingDate;
    @Column(name = "Kind")
    public Kind kind;
    @Column(name = "ArrivedDate")
    public Date arrivedDate;
    @Column(name = "OnRouteDate")
    public Date onRouteDate;
    @Column(name = "BankCardPaymentState")
    public BankCardPaymentState bankCardPaymentState;
    @Column(name = "TaximeterUseCase")
    public TaximeterCalcMethod taximeterCalcMethod;
    @Column(name = "Note")
    public String note = "";
    /**
     * New orders start as NEW, and the OrderData constructor does not change this, so a freshly
     * received order counts as NEW for deleteOrder and isNewState until status is set.
     */
    @Column(name = "Status")
    public Status status = Status.NEW;
    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;
    @Column(name = "Commission")
    public String commission;
    /**
     * Server-side order number, separate from the row Id returned by getId(). Because the column
     * is unique with REPLACE, saving a second Order with the same orderId makes SQLite replace the
     * existing row instead of failing.
     */
    @Column(name = "OrderId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int orderId;
    @Column(name = "Address")
    public String address;
    @Column(name = "DestinationAddress")
    public String destinationAddress;
    @Column(name = "AutoType", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarType carType;
    @Column(name = "Type", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType type;
    @Column(name = "Parking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking parking;
    @Column(name = "DestinationParking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking destinationParking;
    @Column(name = "Price")
    public double price;
    @Column(name = "Lat")
    public double lat;
    @Column(name = "Lng")
    public double lng;
    @Column(name = "Date")
    public Date date;
    @Column(name = "PhoneNumber")
    public String phoneNumber;
    @Column(name = "WaitTime")
    public int waitTime;
    @Column(name = "ClientBonusBalance")
    public double clientBonusBalance;
    @Column(name = "BonusesPaymentAmount")
    public double bonusesPaymentAmount;
    @Column(name = "BankCardPaymentAmount")
    public float bankCardPaymentAmount;
    @Column(name = "Acceptable")
    public boolean acceptable;
    @Column(name = "Client")
    public String client;
    @Column(name = "SellerName")
    public String sellerName;
    @Column(name = "Source")
    public Source source;
    /**
     * Может ли водитель поехать в другой город
     */
    @Column(name = "Transfer")
    public boolean transfer;
    @Column(name = "Distance")
    public int distance;
    @Column(name = "MarkupAmount")
    public float markupAmount;
    @Column(name = "MarkupPercent")
    public float markupPercent;
    @Column(name = "DiscountSum")
    public double discountSum;
    @Column(name = "DiscountPercent")
    public double discountPercent;
    @Optional
    @Column(name = "Time")
    public float time;
    @Optional
    @Column(name = "destinationLat")
    public double destinationLat;
    @Optional
    @Column(name = "destinationLng")
    public double destinationLng;
    /**
     * Список пунктов Назначения
     */
    public transient List<Address> destinations;
    /**
     * Список дополнительных параметров автомобиля к заказу
     */
    public transient List<CarExtra> carExtras;
    /**
     * Список дополнительных параметров водителя к заказу
     */
    public transient List<DriverExtra> driverExtras;
    /**
     * Список возможных способов оплаты заказа
     */
    public transient List<PaymentType> paymentTypes;

    /**
     * The ORM needs a no-argument constructor to create instances when it loads rows.
     */
    public Order() {
        super();
    }

    /**
     * данный конструктор используется для создания объекта из принятых данных от сервера
     *
     * @param value - объект-обёртка полученных данных в сокетах
     */
    public Order(final OrderData value) {
        // Only values carried by OrderData are copied. The caller must set kind, status (which
        // stays NEW), type, tariff, payment fields, dates and the transient lists before use.
        super();
        orderId = value.getOrderId();
        address = value.getAddress();
        destinationAddress = value.getDestinationAddress();
        carType = CarType.getById(value.getCarType());
        parking = Parking.getByParkingId(value.getParkingId());
        destinationParking = Parking.getByParkingId(value.getDestinationParkingId());
        price = value.getPrice();
        lat = value.getLat();
        lng = value.getLng();
        note = value.getNote();
        acceptable = value.isAcceptable();
        sellerName = value.getSellerName();
        source = value.getSource();
        distance = value.getDistance();
        markupAmount = value.getMarkupAmount();
        markupPercent = value.getMarkupPercent();
        discountSum = value.getDiscountAmount();
        discountPercent = value.getDiscountPercent();
        time = value.getTime();
        destinationLat = value.getDestinationLat();
        destinationLng = value.getDestinationLng();
    }

    /**
     * Static form that takes an explicit id and selects only Address columns, returning
     * destination (TO) rows. The instance destinationsQuery() does the same with this order's
     * getId().
     */
    public static From destinationsQuery(long orderId) {
        return new Select("Addresses.*").from(Address.class)
                .where("OrderId = ? and Type = ?", orderId, Address.Type.TO);
    }

    /**
     * Returns addresses of any type that have real coordinates; a row is dropped if either Lat or
     * Lng is exactly 0, so Lat 55.7 with Lng 0 is excluded.
     */
    public static From addressesQuery(long orderId) {
        return new Select("Addresses.*").from(Address.class)
                .where("OrderId = ? and (Addresses.Lat != 0 and Addresses.Lng != 0)", orderId);
    }

    /**
     * Looks up by the server orderId. Since that column is unique, there is at most one match, and
     * the result is null when there is none.
     */
    public static Order getOrderById(int orderId) {
        return new Select().from(Order.class).where("OrderId = ?", orderId).executeSingle();
    }

    public static void deleteOrder(int orderId) {
        // Removes only orders still NEW or AUTO_ACCEPTING, so an order with this orderId that is
        // already accepted or being performed survives the call.
        final List<Order> orders = new Select().from(Order.class).where("OrderId = ? and (Status = ? or Status = ?)", orderId, Status.NEW, Status.AUTO_ACCEPTING).execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete();
            }
        }
    }

    /**
     * Matches reserved orders that are ACCEPTED, plus any order in PERFORMING, ON_ROUTE or ARRIVED
     * whatever its Kind, with the oldest Date first.
     */
    public static From getReservedAndCurrentOrdersQuery() {
        return new Select()
                .from(Order.class)
                .where("(Kind = ? and Status = ?) or Status = ? or Status = ? or Status = ?",
                        Kind.RESERVED, Status.ACCEPTED, Status.PERFORMING, Status.ON_ROUTE, Status.ARRIVED)
                .orderBy("Date ASC");
    }

    /**
     * Returns the earliest-dated order in an active status, or null if there is none. When several
     * orders are active, only the first by Date is returned.
     */
    public static Order getCurrentOrder() {
        final From query = getCurrentOrderQuery();
        return query.executeSingle();
    }

    public static From getCurrentOrderQuery() {
        return new Select()
                .from(Order.class)
                .where("Status = ? or Status = ? or Status = ?",
                        Status.PERFORMING, Status.ON_ROUTE, Status.ARRIVED)
                .orderBy("Date ASC");
    }

    /**
     * Deletes only that earliest active order; any other active rows stay.
     */
    public static void deleteCurrentOrder() {
        final Order order = getCurrentOrderQuery().executeSingle();
        if (order != null) {
            order.delete();
        }
    }

    /**
     * удаление всех заказов из базы
     */
    public static void deleteAll() {
        // The bulk delete does not go through each row's delete, so the change notification is
        // sent explicitly once afterwards.
        new Delete().from(Order.class).execute();
        notifyChanged(Order.class);
    }

    /**
     * Loads by row Id, not by the server orderId.
     */
    public static Order get(final long id) {
        return load(Order.class, id);
    }

    /**
     * Returns broadcast orders whose type belongs to the tab with server TabId orderTab, joining
     * Orders.Type to OrderTypes.Id and OrderTypes.OrderTab to OrderTabs.Id. Orders with no type,
     * or whose type has no tab, drop out of the inner joins.
     */
    public static From getOrdersByTabQuery(int orderTab) {
        return new Select("Orders.*").from(Order.class).
                innerJoin(OrderType.class).on("Orders.Type = OrderTypes.Id").
                innerJoin(OrderTab.class).on("OrderTypes.OrderTab = OrderTabs.Id").
                where("Orders.Kind = ? and OrderTabs.TabId = ?", Kind.BROADCAST, orderTab).
                orderBy("Date ASC");
    }

    /**
     * Deletes each broadcast row with delete(false), then sends a single notifyChanged after the
     * loop instead of one per row.
     */
    public static void deleteBroadcastOrders() {
        final From query = getBroadcastOrdersQuery();
        List<Order> orders = query.execute();

        if (orders != null)
            for (final Order order : orders) {
                order.delete(false);
            }
        Order.notifyChanged(Order.class);
    }

    public static From getBroadcastOrdersQuery() {
        return new Select().from(Order.class).where("Kind = ?", Kind.BROADCAST)
                .orderBy("Date ASC");
    }

    /**
     * Follows the same pattern over getReservedOrdersQuery, so reserved orders in any status other
     * than ACCEPTED are kept.
     */
    public static void deleteReservedOrders() {
        final From query = getReservedOrdersQuery();
        List<Order> orders = query.execute();

        if (orders != null)
            for (final Order order : orders) {
                order.delete(false);
            }

        Order.notifyChanged(Order.class);
    }

    public static From getReservedOrdersQuery() {
        return new Select().from(Order.class).where("Kind = ? and Status = ?", Kind.RESERVED, Status.ACCEPTED)
                .orderBy("Date ASC");
    }

    public boolean isReserved() {
        return kind == Kind.RESERVED;
    }

    /**
     * Equality and hashCode both use only orderId, so equal orders always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared with getClass, an instance of a subclass never equals a
        // plain Order.
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        if (orderId != order.orderId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return orderId;
    }

    /**
     * Runs the query on every call and does not fill the destinations field.
     */
    public List<Address> destinations() {
        return destinationsQuery().execute();
    }

    public From destinationsQuery() {
        return new Select().from(Address.class).where("OrderId = ? and Type = ?", getId(), Address.Type.TO);
    }

    /**
     * Returns the pickup (FROM) address. When none is stored it returns an empty Address instead
     * of null, so callers can read fields without a null check.
     */
    public Address getAddress() {
        final Address address = new Select().from(Address.class).where("OrderId = ? and Type = ?", getId(), Address.Type.FROM).executeSingle();
        return address == null ? new Address() : address;
    }

    /**
     * Joins the names in carExtras and then driverExtras with ", ", and both lists must be
     * non-null. For example, car [A, B] with driver [C] gives "A, B, C"; car empty with driver [C,
     * D] gives "C, D"; two empty lists give "".
     */
    public String getExtras() {
        StringBuilder result = new StringBuilder();

        if (!carExtras.isEmpty() || !driverExtras.isEmpty()) {
            if (!carExtras.isEmpty()) {
                Iterator<CarExtra> iterator = carExtras.iterator();
                result.append(iterator.next().name);
                while (iterator.hasNext()) {
                    result.append(String.format(", %s", iterator.next().name));
                }
            }

            if (!driverExtras.isEmpty()) {
                Iterator<DriverExtra> iterator = driverExtras.iterator();

                // The first driver name goes in without a separator only when no car name was
                // written; otherwise every driver name gets a ", " prefix.
                if (carExtras.isEmpty()) {
                    result.append(iterator.next().name);
                }
                while (iterator.hasNext()) {
                    result.append(String.format(", %s", iterator.next().name));
                }
            }
        }

        return result.toString();
    }

    public int getReminderTime() {
        // Returns 15 when the order has no type, and otherwise the type's orderReminderTime.
        return type != null ? type.orderReminderTime : 15;
    }

    public boolean isNewState() {
        return status == Status.NEW;
    }

    public boolean isOnRouteState() {
        return status == Status.ON_ROUTE;
    }

    /**
     * Queries in this class treat PERFORMING, ON_ROUTE and ARRIVED as the active, current-order
     * states.
     */
    public enum Status {
        NEW, ACCEPTED, PERFORMING, ON_ROUTE, ARRIVED, DONE, CANCELED, AUTO_ACCEPTING
    }

    /**
     * Each constant pairs a numeric code, used by get, with a string resource for display.
     */
    public enum Source {
        NONE(0, R.string.empty),
        OWN(1, R.string.empty),
        RBT(2, R.string.rbt),
        UPUP(3, R.string.upup),
        YANDEX(4, R.string.yandex_taxi),
        UBER(5, R.string.uber),
        GETT(6, R.string.gett),
        TAXIK(7, R.string.taxiK),
        SEDI(8, R.string.sedi),
        EXCHANGE(9, R.string.exchange),
        MULTI_TAXI(10, R.string.multi_taxi);

        private static final Map<Integer, Source> lookup = new HashMap<Integer, Source>();

        static {
            for (Source s : Source.values()) {
                lookup.put(s.id, s);
            }
        }

        private final int id;
        private final int stringRes;

        Source(int id, int stringRes) {
            this.id = id;
            this.stringRes = stringRes;
        }

        /**
         * Returns null for a code that has no constant, such as 11.
         */
        public static Source get(int code) {
            return lookup.get(code);
        }

        public int getStringRes() {
            return stringRes;
        }
    }

    /**
     * BROADCAST orders feed the tab lists and RESERVED ones the reserved list. NONE matches
     * neither of the Kind-based filters.
     */
    public enum Kind {
        NONE, BROADCAST, RESERVED
    }

    public enum BankCardPaymentState {
        /**
         * get accepts only the ids 0 to 3; any other code returns null.
         */
        NEW(0), PROCESSING(1), PROCESSED(2), FAILED(3);

        private static final Map<Integer, BankCardPaymentState> lookup = new HashMap<>();

        static {
            for (BankCardPaymentState e : BankCardPaymentState.values()) {
                lookup.put(e.id, e);
            }
        }

        private final int id;

        BankCardPaymentState(int id) {
            this.id = id;
        }

        public static BankCardPaymentState get(int code) {
            return lookup.get(code);
        }
    }
}
