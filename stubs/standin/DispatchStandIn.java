/*
 * Stand-in servers (not part of the app): a plain stand-in for the dispatch server the app logs in
 * to, not a rebuilt server. TCP on 127.0.0.1; frames are a big-endian u16 size (code byte plus
 * body), a one-byte packet code and a msgpack 0.6 body, as com.cynorio.socket.packet.ClientPacket
 * writes them. It answers the log-in (AuthData) from the drivers of stubs/standin/data/drivers.json,
 * sends the config (ConfigData from data/config.json) when the app's config version differs, answers
 * the keep-alive, confirms the SOS flag, answers parking requests, the session, the break, the
 * requests about the orders it has sent (see answer) and the added tariff (70) with the tariffs of
 * data/tariffs.json, records every packet the app sends, and lets a test or the start push any
 * server packet, set the answer to a request, drop the connection or fall silent.
 */
package standin;

import com.cynorio.socket.data.AcceptOrderData;
import com.cynorio.socket.data.AddressData;
import com.cynorio.socket.data.AuthData;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.ExchangerTariffData;
import com.cynorio.socket.data.ExtrasData;
import com.cynorio.socket.data.ExtrasList;
import com.cynorio.socket.data.IllegitimateOrderData;
import com.cynorio.socket.data.MultiTaxiTariffData;
import com.cynorio.socket.data.OpenSessionData;
import com.cynorio.socket.data.OrderData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.data.OrderTariffExtra;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.ParkingUpdateData;
import com.cynorio.socket.data.RbtTariffData;
import com.cynorio.socket.data.TariffExtraData;
import com.cynorio.socket.data.TariffOrdersData;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TransferData;
import com.cynorio.socket.data.UpUpTariffData;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.utils.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dispatch server stand-in; one app connection at a time (a new connection replaces the old).
 */
public class DispatchStandIn {

    public static final int PORT = 18081;

    /** Packet codes, as com.cynorio.socket.packet.PacketCode. */
    public static final int CONFIG = 1;
    public static final int AUTH = 2;
    public static final int OPEN_SESSION = 3;
    public static final int CLOSE_SESSION = 4;
    public static final int SOS = 16;
    public static final int PARKING_UPDATE = 6;
    public static final int ORDER_STATE = 13;
    public static final int ORDER_DETAILS = 14;
    public static final int TAKE_PARKING = 18;
    public static final int LEAVE_ALL_PARKINGS = 22;
    public static final int BREAK = 28;
    public static final int ACK = 127;

    /** AuthData.resultCode values the app's AuthHandler knows. */
    public static final int AUTH_OK = 1;
    public static final int AUTH_WRONG_LOGIN = 2;

    /**
     * The packets that offer orders, each with the request that accepts its orders and their
     * source (Order.Source): own (7 offered to the driver, 8 broadcast, 25 reserved for him), the
     * exchange (36), UpUp (51), RBT (56) and MultiTaxi (65).
     */
    private static final int[][] OFFERS = {{7, 11, 1}, {8, 11, 1}, {25, 11, 1}, {36, 37, 9}, {51, 52, 3},
            {56, 57, 2}, {65, 66, 10}};

    private final int port;
    private final Accounts accounts;
    private final MessagePack msgpack = new MessagePack();

    private ServerSocket serverSocket;
    private Connection connection;
    private final List<Frame> received = new ArrayList<>();
    private final List<Frame> afterLogin = new ArrayList<>();
    private final Map<Integer, byte[]> setAnswers = new HashMap<>();
    private boolean silent;
    private String callSign;

    /** The session and the break of the driver logged in; a log-in starts with neither, as the app does. */
    private boolean sessionOpen;
    private boolean onBreak;
    /** The orders sent to the app, by order id; they outlive a connection, as on the server. */
    private final Map<Integer, HeldOrder> orders = new HashMap<>();
    /** The last own order's id and the driver's position from his last DriverLocationPacket. */
    private int ownOrderId = 9000;
    private double[] position;

    public DispatchStandIn(int port, Accounts accounts) {
        this.port = port;
        this.accounts = accounts;
    }

    public int getPort() {
        return port;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        serverSocket.setReuseAddress(true);
        final ServerSocket listening = serverSocket;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        Connection old;
                        Connection opened = new Connection(socket);
                        synchronized (DispatchStandIn.this) {
                            old = connection;
                            connection = opened;
                            callSign = null;
                            DispatchStandIn.this.notifyAll();
                        }
                        if (old != null) {
                            old.close();
                        }
                        opened.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "DispatchStandIn-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        Connection old;
        synchronized (this) {
            old = connection;
            connection = null;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ignored) {
            }
        }
        if (old != null) {
            old.close();
        }
    }

    // ---- for tests and the start ----

    public synchronized boolean isConnected() {
        return connection != null;
    }

    /**
     * Waits until the app is connected; false after the timeout.
     */
    public synchronized boolean waitForConnection(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (connection == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /**
     * The call sign logged in on the current connection, or null.
     */
    public synchronized String loggedInCallSign() {
        return callSign;
    }

    /**
     * Sends a server packet: {@code body} is written with msgpack (an app data class such as
     * com.cynorio.socket.data.OrderData, a List, a Map, a String, a number ...); null sends an empty
     * body. Throws IOException when the app is not connected.
     */
    public void push(int code, Object body) throws IOException {
        learn(code, body);
        pushRaw(code, body == null ? new byte[0] : msgpack.write(body));
    }

    /**
     * The next request with this code gets {@code body} (written as by push) instead of the
     * stand-in's own answer, e.g. a refusal; what the stand-in holds stays as it was.
     */
    public synchronized void answerNext(int code, Object body) throws IOException {
        setAnswers.put(code, msgpack.write(body));
    }

    /**
     * Sends a server packet with an already encoded body; unlike push, the stand-in does not
     * note what it tells the app.
     */
    public void pushRaw(int code, byte[] body) throws IOException {
        Connection current;
        synchronized (this) {
            current = connection;
        }
        if (current == null) {
            throw new IOException("the app is not connected to the dispatch stand-in");
        }
        current.write(code, body);
    }

    /**
     * Queues a server packet that is sent after each successful log-in, after the config.
     */
    public synchronized void pushAfterLogin(int code, Object body) throws IOException {
        afterLogin.add(new Frame(code, body == null ? new byte[0] : msgpack.write(body)));
    }

    /**
     * Closes the current connection, as a server that went away.
     */
    public void dropConnection() {
        Connection current;
        synchronized (this) {
            current = connection;
            connection = null;
            callSign = null;
        }
        if (current != null) {
            current.close();
        }
    }

    /**
     * While silent the stand-in keeps the connection and records what the app sends but answers
     * nothing (no log-in answer, no keep-alive answer).
     */
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Every packet the app sent since the start or the last {@link #clearReceived()}, oldest first.
     */
    public synchronized List<Frame> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    /**
     * Waits for the first recorded packet with this code (since the last clearReceived); returns
     * it, or null after the timeout.
     */
    public synchronized Frame waitFor(int code, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Frame frame : received) {
                if (frame.code == code) {
                    return frame;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    // ---- answers ----

    private void onFrame(Connection from, Frame frame) throws IOException {
        boolean quiet;
        byte[] set;
        synchronized (this) {
            if (from != connection) {
                return;
            }
            received.add(frame);
            notifyAll();
            quiet = silent;
            set = quiet ? null : setAnswers.remove(frame.code);
        }
        if (quiet) {
            return;
        }
        if (set != null) {
            from.write(frame.code, set);
        } else if (frame.code == AUTH) {
            logIn(from, frame);
        } else if (frame.code == ACK) {
            from.write(ACK, frame.body);
        } else if (frame.code == SOS) {
            // The server confirms the driver's danger flag with the same one-byte body.
            from.write(SOS, frame.body);
        } else if (frame.code == TAKE_PARKING) {
            takeParking(from, frame);
        } else if (frame.code == LEAVE_ALL_PARKINGS) {
            // The server takes the driver off every queue and answers result 1.
            from.write(LEAVE_ALL_PARKINGS, msgpack.write((byte) 1));
        } else {
            for (Frame answer : answer(frame)) {
                from.write(answer.code, answer.body);
            }
        }
    }

    /**
     * The answers to the session, break and order requests, from what the stand-in holds. A
     * request about an order it did not send, or a step its state does not allow, gets the
     * protocol's refusal: accept result 2, the order's state unchanged (0 when unknown), false
     * for the dispatcher's call, transfer id 0, a taximeter state without statements, a source's
     * tariff without a name; details and extras of such an order get no answer. Requests whose
     * answer the app does not read (33 call the client, 27 a driver's location) get none.
     */
    private synchronized List<Frame> answer(Frame frame) throws IOException {
        List<Frame> out = new ArrayList<>();
        Value body = frame.value();
        Value first = body != null && body.isArrayValue() ? body.asArrayValue().get(0) : body;
        int orderId = first != null && first.isIntegerValue() ? first.asIntegerValue().getInt() : 0;
        HeldOrder order = orders.get(orderId);
        switch (frame.code) {
            case OPEN_SESSION:
                sessionOpen = true;
                OpenSessionData opened = new OpenSessionData();
                opened.result = 1;
                opened.autoType = config().autoTypes.get(0).id;
                add(out, OPEN_SESSION, opened);
                break;
            case CLOSE_SESSION:
                add(out, CLOSE_SESSION, (byte) (sessionOpen ? 1 : 2));
                sessionOpen = false;
                break;
            case BREAK:
                // A break is taken in an open session and ended on a break; else the state stays.
                boolean wanted = body.asBooleanValue().getBoolean();
                if (wanted != onBreak && (sessionOpen || !wanted)) {
                    onBreak = wanted;
                }
                add(out, BREAK, onBreak);
                break;
            case PacketCode.ACCEPT_ORDER_PACKET_CODE:
            case PacketCode.EXCHANGE_ORDER_ACCEPT:
            case PacketCode.ACCEPT_UPUP_ORDER:
            case PacketCode.ACCEPT_RBT_ORDER:
            case PacketCode.ACCEPT_MULTI_TAXI_ORDER:
                AcceptOrderData accepted = new AcceptOrderData();
                accepted.orderId = orderId;
                accepted.result = order != null && order.accept == frame.code && order.acceptable
                        && order.state == 0 ? 1 : 2;
                add(out, frame.code, accepted);
                if (accepted.result == 1) {
                    order.state = 1;
                    onBreak = false;
                    if (frame.code == PacketCode.ACCEPT_ORDER_PACKET_CODE
                            || frame.code == PacketCode.EXCHANGE_ORDER_ACCEPT) {
                        // The driver gets the details of his order.
                        add(out, ORDER_DETAILS, order.details);
                    } else {
                        // The outside source confirms later with its "accepted" packet (53, 58, 67).
                        add(out, frame.code + 1, current(order));
                    }
                }
                break;
            case ORDER_DETAILS:
                if (order != null) {
                    add(out, ORDER_DETAILS, order.details);
                }
                break;
            case ORDER_STATE:
            case PacketCode.ORDER_DONE_PACKET_CODE:
                // A step goes forward from accepted; the done packet (32) is the step to 5.
                int state = frame.code == PacketCode.ORDER_DONE_PACKET_CODE ? 5
                        : body.asArrayValue().get(1).asIntegerValue().getInt();
                if (order != null && order.state >= 1 && state > order.state) {
                    order.state = state;
                }
                OrderStateData step = new OrderStateData();
                step.orderId = orderId;
                step.state = (byte) (order != null ? order.state : 0);
                add(out, ORDER_STATE, step);
                break;
            case PacketCode.CANCEL_ORDER_PACKET_CODE:
                // The cancel is confirmed with its own order id and reason; the order is let go.
                orders.remove(orderId);
                out.add(new Frame(frame.code, frame.body));
                break;
            case PacketCode.CALL_TO_DISPATCHER_PACKET:
                OrderTypeData type = order != null ? orderType(order.details.orderType) : null;
                add(out, frame.code, type != null && type.driverCanCallToDispatcher);
                break;
            case PacketCode.GET_AVAILABLE_EXTRAS_PACKET:
                if (order != null) {
                    add(out, frame.code, extras(order.details.tariff));
                }
                break;
            case PacketCode.EDIT_ORDER_EXTRAS_PACKET:
            case PacketCode.CLIENT_INFO_PACKET:
                // Edited extras or the client's phone and name change the order: its details follow.
                if (order != null) {
                    List<Value> values = new ArrayList<>(body.asArrayValue());
                    if (frame.code == PacketCode.EDIT_ORDER_EXTRAS_PACKET) {
                        order.details.carExtras = ints(values.get(1));
                        order.details.driverExtras = ints(values.get(2));
                    } else {
                        order.details.phoneNumber = text(values.get(1));
                        order.details.client = values.size() > 2 && !values.get(2).isNilValue()
                                ? text(values.get(2)) : "";
                    }
                    add(out, ORDER_DETAILS, order.details);
                }
                break;
            case PacketCode.PUSH_TAXIMETER_STATE:
                // The taximeter state the app pushes is what a later pull (10) gets back.
                if (order != null) {
                    order.taximeter = frame.body;
                }
                break;
            case PacketCode.PULL_TAXIMETER_STATE:
                if (order != null && order.taximeter != null) {
                    out.add(new Frame(frame.code, order.taximeter));
                } else {
                    TaximeterData none = new TaximeterData();
                    none.orderId = orderId;
                    none.statements = new ArrayList<>();
                    add(out, frame.code, none);
                }
                break;
            case PacketCode.TRANSFER:
                // A transfer order is a fixed price to its last destination, with no limit of
                // distance or time.
                TransferData transfer = new TransferData();
                transfer.orderId = orderId;
                if (order != null && order.details.transfer && !order.details.destinationAddresses.isEmpty()) {
                    List<AddressData> to = order.details.destinationAddresses;
                    transfer.transferId = orderId;
                    transfer.transferName = to.get(to.size() - 1).address;
                    transfer.price = (float) order.details.price;
                    transfer.distance = -1;
                    transfer.time = -1;
                    transfer.waitTime = -1;
                }
                add(out, frame.code, transfer);
                break;
            case PacketCode.EXCHANGE_TARIFF:
                add(out, frame.code, sourceTariff(ExchangerTariffData.class, 9, order, orderId));
                break;
            case PacketCode.UPUP_TARIFF:
                add(out, frame.code, sourceTariff(UpUpTariffData.class, 3, order, orderId));
                break;
            case PacketCode.RBT_TARIFF:
                add(out, frame.code, sourceTariff(RbtTariffData.class, 2, order, orderId));
                break;
            case PacketCode.MULTI_TAXI_TARIFF:
                add(out, frame.code, sourceTariff(MultiTaxiTariffData.class, 10, order, orderId));
                break;
            case PacketCode.ADD_TARIFF:
                // The added tariff with the config's order types, which list the ones it belongs to.
                TariffOrdersData added = new TariffOrdersData();
                added.tariff = new Gson().fromJson(tariffs().get("added"), CommonTariffData.class);
                added.orderTypes = config().orderTypes;
                add(out, frame.code, added);
                break;
            case 19:
                // The DriverLocationPacket.
                position = new double[]{body.asArrayValue().get(0).asFloatValue().getDouble(),
                        body.asArrayValue().get(1).asFloatValue().getDouble()};
                break;
            case PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE:
                add(out, frame.code, ownOrder());
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * The answer to an own order (50): result 0, success as IllegitimateOrderData has it, with a
     * new order of the first order type on route from where the driver stands.
     */
    private IllegitimateOrderData ownOrder() throws IOException {
        if (position == null) {
            JsonObject account = accounts.get(callSign);
            position = new double[]{account.get("lat").getAsDouble(), account.get("lng").getAsDouble()};
        }
        CommonOrderData own = new CommonOrderData();
        own.orderId = ++ownOrderId;
        own.orderType = config().orderTypes.get(0).id;
        own.address = String.format(Locale.US, "%.5f, %.5f", position[0], position[1]);
        own.lat = position[0];
        own.lng = position[1];
        own.date = TimeUtils.dateToString(new Date());
        own.driverExtras = new ArrayList<>();
        own.carExtras = new ArrayList<>();
        HeldOrder order = hold(details(own, 1), 4);
        IllegitimateOrderData answer = new IllegitimateOrderData();
        answer.orderData = current(order);
        return answer;
    }

    /**
     * Notes what a pushed packet tells the app: the orders it offers or hands over, their details,
     * states, cancels and withdrawals, the session and the break.
     */
    private synchronized void learn(int code, Object body) {
        if (body instanceof List) {
            for (Object item : (List<?>) body) {
                learn(code, item);
            }
        } else if (body instanceof OrderData) {
            for (int[] offer : OFFERS) {
                if (offer[0] == code) {
                    HeldOrder order = hold(details((OrderData) body, offer[2]), code == 25 ? 1 : 0);
                    order.accept = offer[1];
                    order.acceptable = ((OrderData) body).isAcceptable();
                }
            }
            // An offer ends a break, as the app's OrderHandler has it.
            onBreak = onBreak && code != 7;
        } else if (body instanceof CurrentOrderData) {
            hold(((CurrentOrderData) body).orderDetailsData, ((CurrentOrderData) body).orderStatus);
        } else if (body instanceof IllegitimateOrderData && ((IllegitimateOrderData) body).orderData != null) {
            learn(code, ((IllegitimateOrderData) body).orderData);
        } else if (body instanceof OrderDetailsData && orders.containsKey(((OrderDetailsData) body).orderId)) {
            orders.get(((OrderDetailsData) body).orderId).details = (OrderDetailsData) body;
        } else if (body instanceof OrderStateData && orders.containsKey(((OrderStateData) body).orderId)) {
            orders.get(((OrderStateData) body).orderId).state = ((OrderStateData) body).state;
        } else if (body instanceof CancelOrderData) {
            orders.remove(((CancelOrderData) body).orderId);
        } else if (body instanceof Integer && Arrays.asList(12, 38, 55, 60, 68).contains(code)) {
            // An offer withdrawn.
            orders.remove(body);
        } else if (body instanceof SessionOpenedHandler.Data
                || body instanceof OpenSessionData && ((OpenSessionData) body).result == 1) {
            sessionOpen = true;
        } else if (code == CLOSE_SESSION && Byte.valueOf((byte) 1).equals(body)) {
            sessionOpen = false;
        } else if (code == BREAK && body instanceof Boolean) {
            onBreak = (Boolean) body;
        }
    }

    private HeldOrder hold(OrderDetailsData details, int state) {
        HeldOrder order = new HeldOrder();
        order.details = details;
        order.state = state;
        orders.put(details.orderId, order);
        return order;
    }

    /**
     * The details the server keeps of an offered order, as the order details (14) send them: its
     * destinations one per line of getDestinationAddress, the tariff and payment types of its type
     * where the offer has none.
     */
    private OrderDetailsData details(OrderData offer, int source) {
        OrderTypeData type = orderType(offer.getOrderType());
        OrderDetailsData d = new OrderDetailsData();
        d.orderId = offer.getOrderId();
        d.client = "";
        d.addressFrom = offer.getAddress();
        d.parkingFrom = offer.getParkingId();
        d.latFrom = offer.getLat();
        d.lngFrom = offer.getLng();
        d.destinationAddresses = new ArrayList<>();
        if (offer.getDestinationAddress() != null) {
            for (String line : offer.getDestinationAddress().split("\n")) {
                AddressData to = new AddressData();
                to.address = line;
                d.destinationAddresses.add(to);
            }
            AddressData last = d.destinationAddresses.get(d.destinationAddresses.size() - 1);
            last.lat = offer.getDestinationLat();
            last.lng = offer.getDestinationLng();
            last.parking = offer.getDestinationParkingId() != null ? offer.getDestinationParkingId() : -1;
        }
        d.price = offer.getPrice();
        d.note = offer.getNote() != null ? offer.getNote() : "";
        d.date = offer.getDate() != null ? TimeUtils.dateToString(offer.getDate()) : null;
        d.source = source;
        d.tariff = type != null && !type.tariffs.isEmpty() ? type.tariffs.get(0) : -1;
        d.driverExtras = offer.getDriverExtras();
        d.carExtras = offer.getCarExtras();
        d.discountSum = offer.getDiscountAmount();
        d.discountPercent = offer.getDiscountPercent();
        d.phoneNumber = "";
        d.orderType = offer.getOrderType();
        d.distance = offer.getDistance();
        d.clientBonusBalance = 0.0;
        d.paymentTypes = offer.getPaymentTypes() == null && type != null ? type.paymentTypes : offer.getPaymentTypes();
        d.markupAmount = offer.getMarkupAmount();
        d.markupPercent = offer.getMarkupPercent();
        return d;
    }

    /**
     * The tariff that an outside source (Order.Source id) gives an order of its own, from the
     * source's figures in data/tariffs.json; any other order gets its id alone, with no tariff name.
     */
    private static <T> T sourceTariff(Class<T> type, int source, HeldOrder order, int orderId) throws IOException {
        JsonObject tariff = order != null && order.details.source == source
                ? tariffs().getAsJsonObject("sources").getAsJsonObject(String.valueOf(source)) : new JsonObject();
        tariff.addProperty("orderId", orderId);
        return new Gson().fromJson(tariff, type);
    }

    private CurrentOrderData current(HeldOrder order) throws IOException {
        CurrentOrderData current = new CurrentOrderData();
        current.orderStatus = (byte) order.state;
        current.autoType = config().autoTypes.get(0).id;
        current.orderDetailsData = order.details;
        return current;
    }

    /**
     * The extras of a tariff that the driver may choose, named as in the config.
     */
    private static ExtrasList extras(int tariffId) throws IOException {
        ConfigData config = config();
        ExtrasList extras = new ExtrasList();
        extras.carExtras = new ArrayList<>();
        extras.driverExtras = new ArrayList<>();
        for (CommonTariffData tariff : config.taximeterConfig.tariffs) {
            if (tariff.tariffId == tariffId) {
                named(tariff.carExtras, config.carExtras, extras.carExtras);
                named(tariff.driverExtras, config.driverExtras, extras.driverExtras);
            }
        }
        return extras;
    }

    private static void named(List<TariffExtraData> priced, List<ExtrasData> names, List<OrderTariffExtra> out) {
        for (TariffExtraData price : priced) {
            for (ExtrasData name : names) {
                if (name.id == price.extraId) {
                    OrderTariffExtra extra = new OrderTariffExtra();
                    extra.id = name.id;
                    extra.name = name.name;
                    extra.price = price.price;
                    extra.percent = price.percent;
                    out.add(extra);
                }
            }
        }
    }

    private static OrderTypeData orderType(Integer id) {
        try {
            for (OrderTypeData type : config().orderTypes) {
                if (id != null && type.id == id) {
                    return type;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static List<Integer> ints(Value list) {
        List<Integer> ints = new ArrayList<>();
        if (list.isArrayValue()) {
            for (Value value : list.asArrayValue()) {
                ints.add(value.asIntegerValue().getInt());
            }
        }
        return ints;
    }

    private void add(List<Frame> out, int code, Object body) throws IOException {
        out.add(new Frame(code, msgpack.write(body)));
    }

    /**
     * Answers the TakeParkingPacket (a parking id, negated to leave that parking): result 1, then
     * the queue change (ParkingUpdateData) the server sends to the drivers: the driver's id, which
     * is the call sign, put at the end of the queue, or negated to take it off.
     */
    private void takeParking(Connection from, Frame frame) throws IOException {
        String driver;
        synchronized (this) {
            driver = callSign;
        }
        if (driver == null) {
            return;
        }
        int parkingId = frame.read(Integer.class);
        from.write(TAKE_PARKING, msgpack.write((byte) 1));
        ParkingUpdateData update = new ParkingUpdateData();
        update.parkingId = Math.abs(parkingId);
        update.driverId = parkingId > 0 ? Integer.parseInt(driver) : -Integer.parseInt(driver);
        update.position = -1;
        from.write(PARKING_UPDATE, msgpack.write(update));
    }

    /**
     * Answers the AuthPacket (login, password, version): result 1 with the driver id and uuid for
     * a known call sign and password, then the config when the app's config version differs from
     * it, then the packets queued by pushAfterLogin; result 2 otherwise.
     */
    private void logIn(Connection from, Frame frame) throws IOException {
        Value body = frame.value();
        JsonObject account = null;
        if (body != null && body.isArrayValue() && body.asArrayValue().size() >= 3) {
            account = accounts.check(text(body.asArrayValue().get(0)), text(body.asArrayValue().get(1)));
        }

        AuthData answer = new AuthData();
        if (account == null) {
            answer.resultCode = AUTH_WRONG_LOGIN;
            from.write(AUTH, msgpack.write(answer));
            return;
        }
        answer.resultCode = AUTH_OK;
        answer.driverId = account.get("driver_id").getAsInt();
        answer.driverUuid = account.get("uuid").getAsString();
        from.write(AUTH, msgpack.write(answer));

        List<Frame> queued;
        synchronized (this) {
            callSign = account.get("call_sign").getAsString();
            sessionOpen = false;
            onBreak = false;
            queued = new ArrayList<>(afterLogin);
        }
        ConfigData config = config();
        if (body.asArrayValue().get(2).asIntegerValue().getInt() != config.version) {
            from.write(CONFIG, msgpack.write(config));
        }
        for (Frame packet : queued) {
            from.write(packet.code, packet.body);
        }
    }

    private static String text(Value value) {
        return value.isRawValue() ? value.asRawValue().getString() : value.toString();
    }

    /**
     * ConfigData read from data/config.json (field names as in ConfigData).
     */
    private static ConfigData config() throws IOException {
        return new Gson().fromJson(StandIns.json("config.json"), ConfigData.class);
    }

    /**
     * data/tariffs.json: the outside sources' tariffs by Order.Source id (fields as in their tariff
     * data classes) and the added tariff (as CommonTariffData).
     */
    private static JsonObject tariffs() throws IOException {
        return StandIns.json("tariffs.json").getAsJsonObject();
    }

    /**
     * An order sent to the app: the details the server keeps, the request that accepts it (11,
     * 37, 52, 57, 66) while the driver may accept it, its state (0 offered, 1 accepted or
     * reserved, 2 performing, 3 arrived, 4 on route, 5 done) and the taximeter state the app last
     * pushed for it.
     */
    private static class HeldOrder {
        OrderDetailsData details;
        int accept;
        boolean acceptable;
        int state;
        byte[] taximeter;
    }

    /**
     * A packet as sent over the wire: its code and its msgpack body.
     */
    public static class Frame {
        public final int code;
        public final byte[] body;

        Frame(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        /**
         * The body read into an app data class (e.g. com.cynorio.socket.data.AnswerData) or any
         * type msgpack can read.
         */
        public <T> T read(Class<T> type) throws IOException {
            return new MessagePack().read(body, type);
        }

        /**
         * The body as a dynamic msgpack value (array, map, raw ...), or null when empty.
         */
        public Value value() {
            try {
                return body.length == 0 ? null : new MessagePack().read(body);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "Frame{code=" + code + ", body=" + value() + '}';
        }
    }

    /**
     * One app connection: a reader thread and synchronized frame writes.
     */
    private class Connection {
        private final Socket socket;
        private final OutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void start() {
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, "DispatchStandIn-read");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int size = in.readUnsignedShort();
                    if (size == 0) {
                        throw new IOException("frame without a packet code");
                    }
                    int code = in.readByte() & 0xFF;
                    byte[] body = new byte[size - 1];
                    in.readFully(body);
                    onFrame(this, new Frame(code, body));
                }
            } catch (EOFException e) {
                // the app closed the connection
            } catch (IOException e) {
                // dropped
            } finally {
                close();
                synchronized (DispatchStandIn.this) {
                    if (connection == this) {
                        connection = null;
                        callSign = null;
                    }
                }
            }
        }

        synchronized void write(int code, byte[] body) throws IOException {
            ByteBuffer frame = ByteBuffer.allocate(body.length + 3);
            frame.putShort((short) (body.length + 1));
            frame.put((byte) code);
            frame.put(body);
            out.write(frame.array());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
