/*
 * Stand-in servers (not part of the app): a plain stand-in for the dispatch server the app logs in
 * to, not a rebuilt server. TCP on 127.0.0.1; frames are a big-endian u16 size (code byte plus
 * body), a one-byte packet code and a msgpack 0.6 body, as com.cynorio.socket.packet.ClientPacket
 * writes them. It answers the log-in (AuthData) from the drivers of stubs/standin/data/drivers.json,
 * sends the config (ConfigData from data/config.json) when the app's config version differs, answers
 * the keep-alive, confirms the SOS flag, answers parking requests, records every packet the app
 * sends, and lets a test or the start push any server packet, drop the connection or fall silent.
 */
package standin;

import com.cynorio.socket.data.AuthData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.ParkingUpdateData;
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
import java.util.List;

/**
 * The dispatch server stand-in; one app connection at a time (a new connection replaces the old).
 */
public class DispatchStandIn {

    public static final int PORT = 18081;

    /** Packet codes, as com.cynorio.socket.packet.PacketCode. */
    public static final int CONFIG = 1;
    public static final int AUTH = 2;
    public static final int SOS = 16;
    public static final int PARKING_UPDATE = 6;
    public static final int TAKE_PARKING = 18;
    public static final int LEAVE_ALL_PARKINGS = 22;
    public static final int ACK = 127;

    /** AuthData.resultCode values the app's AuthHandler knows. */
    public static final int AUTH_OK = 1;
    public static final int AUTH_WRONG_LOGIN = 2;

    private final int port;
    private final Accounts accounts;
    private final MessagePack msgpack = new MessagePack();

    private ServerSocket serverSocket;
    private Connection connection;
    private final List<Frame> received = new ArrayList<>();
    private final List<Frame> afterLogin = new ArrayList<>();
    private boolean silent;
    private String callSign;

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
        pushRaw(code, body == null ? new byte[0] : msgpack.write(body));
    }

    /**
     * Sends a server packet with an already encoded body.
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
        synchronized (this) {
            if (from != connection) {
                return;
            }
            received.add(frame);
            notifyAll();
            quiet = silent;
        }
        if (quiet) {
            return;
        }
        if (frame.code == AUTH) {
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
        }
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
