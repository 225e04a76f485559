package com.cynorio.socket;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.cynorio.db.TxEngine;
import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.ServerPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The client against plain server sockets on 127.0.0.1, taken from the TxEngine rows as the
 * app-config request stores them: frames out and in, the end of a connection, reconnecting and
 * moving to the next host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketClientTest {

    /**
     * Seconds that each queue poll and each socket accept or read waits before the test fails;
     * converted to milliseconds where socket timeouts need them.
     */
    private static final long WAIT = 10; // s

    /**
     * Callback names in arrival order, read by next(); JUnit creates a new test instance per test,
     * so events never carry over between tests.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Packets handed to onRead, polled with WAIT so a missing packet shows up as null rather than
     * hanging the test.
     */
    private final BlockingQueue<ServerPacket> packets = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private Client client;

    @Before
    public void setUp() throws Exception {
        // Robolectric's application backs the ActiveAndroid database; deleting every TxEngine row
        // first leaves only the rows this test saves.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
        new Delete().from(TxEngine.class).execute();
        server = openServer();
        // The client takes its host from these rows; port 0 in openServer picked a free port,
        // which is read back here.
        new TxEngine(server.getLocalPort(), "127.0.0.1").save();
    }

    @After
    public void tearDown() throws Exception {
        // client stays null when a test fails before creating one.
        if (client != null) {
            client.close();
        }
        server.close();
    }

    @Test
    public void writesFramesAndReadsServerPackets() throws Exception {
        // Sending from inside onConnected checks that a send made in the callback reaches the wire
        // as the first frame.
        client = new Client(new RecordingListener() {
            @Override
            public void onConnected(Client client) {
                super.onConnected(client);
                client.send(new TextPacket("login"));
            }
        }, new SocketFrameDecoder());
        client.connect();

        // Accept waits at most WAIT seconds, so a client that never dials fails with a timeout
        // instead of blocking.
        Socket socket = accept(server);
        assertEquals("connecting", next());
        assertEquals("connected", next());

        // readFrame returns the size prefix too, so the whole serialized packet, header included,
        // is compared with what the client wrote.
        byte[] expected = new TextPacket("login").toByteArray();
        assertArrayEquals(expected, readFrame(socket));
        // onWrite records the sent packet's code, 20 for TextPacket.
        assertEquals("write 20", next());

        // two frames in one write, the second with an empty body
        OutputStream out = socket.getOutputStream();
        byte[] body = new MessagePack().write(4711);
        // Both frames go out in one write so one client read can hold two frames; the second is
        // the three bytes {0, 1, 29}: size 1 counts just the code byte, leaving an empty body.
        out.write(concat(frame((byte) 12, body), frame((byte) 29, new byte[0])));
        out.flush();

        // The decoder must hand over both packets in order; poll returns null after WAIT seconds,
        // which assertNotNull catches.
        ServerPacket first = packets.poll(WAIT, TimeUnit.SECONDS);
        ServerPacket second = packets.poll(WAIT, TimeUnit.SECONDS);
        assertNotNull(first);
        assertNotNull(second);
        assertEquals(12, first.getCode());
        assertEquals(4711, (int) new MessagePack().read(first.getBody(), Integer.class));
        assertEquals(29, second.getCode());
        assertEquals(0, second.getBody().length);
        socket.close();
    }

    @Test
    public void connectsAgainAfterTheServerClosesAndOnReconn() throws Exception {
        client = new Client(new RecordingListener(), new SocketFrameDecoder());
        client.connect();

        // Accepting and then closing at once makes the client see end of stream right after
        // connecting.
        accept(server).close();
        assertEquals("connecting", next());
        assertEquals("connected", next());
        assertEquals("disconnected", next());

        // A second accept with no call from the test shows that the client dials again by itself
        // after the server closed.
        Socket second = accept(server);
        assertEquals("connecting", next());
        assertEquals("connected", next());

        // reconn drops the live connection: the listener reports disconnected, the server side
        // reads -1 (end of stream), and a fresh connection arrives.
        client.reconn();
        assertEquals("disconnected", next());
        assertEquals(-1, second.getInputStream().read());
        assertNotNull(accept(server));
        second.close();
    }

    @Test
    public void updateConnectionHostMovesToTheNextTxEngine() throws Exception {
        // Saved after the setUp row, so this server is the second TxEngine row.
        ServerSocket backup = openServer();
        new TxEngine(backup.getLocalPort(), "127.0.0.1").save();
        client = new Client(new RecordingListener(), new SocketFrameDecoder());
        client.connect();

        Socket socket = accept(server);
        assertEquals("connecting", next());
        assertEquals("connected", next());

        // updateConnectionHost alone does not dial; the reconn after it connects, and the accept
        // on backup proves it used the second row.
        client.updateConnectionHost();
        client.reconn();
        assertNotNull(accept(backup));
        socket.close();
        backup.close();
    }

    @Test
    public void packetsSentWhileNotConnectedAreDropped() throws Exception {
        client = new Client(new RecordingListener(), new SocketFrameDecoder());
        // Sent before connect; had it been queued, it would be the first frame the server reads
        // below and the array comparison would fail.
        client.send(new TextPacket("early"));
        client.connect();

        Socket socket = accept(server);
        assertEquals("connecting", next());
        assertEquals("connected", next());

        client.send(new TextPacket("late"));
        assertArrayEquals(new TextPacket("late").toByteArray(), readFrame(socket));
        socket.close();
    }

    @Test
    public void closeEndsTheConnectionForGood() throws Exception {
        client = new Client(new RecordingListener(), new SocketFrameDecoder());
        client.connect();

        Socket socket = accept(server);
        assertEquals("connecting", next());
        assertEquals("connected", next());

        // close must report disconnected and close the socket, which the server side sees as read
        // returning -1.
        client.close();
        assertEquals("disconnected", next());
        assertEquals(-1, socket.getInputStream().read());

        // Four seconds without a new connection counts as proof that close also stopped
        // reconnecting; accept throws SocketTimeoutException, an IOException, when nothing dials
        // in.
        server.setSoTimeout(4000);
        try {
            server.accept();
            throw new AssertionError("connected again after close");
        } catch (IOException expected) {
            // no new connection
        }
    }

    /**
     * Returns the next callback name, or fails with "no event" after WAIT seconds.
     */
    private String next() throws InterruptedException {
        String event = events.poll(WAIT, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    private static ServerSocket openServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 5; bound to loopback only.
        return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    private static Socket accept(ServerSocket server) throws IOException {
        // The timeout is set on every call, so a backup server opened later in a test gets one
        // too.
        server.setSoTimeout((int) TimeUnit.SECONDS.toMillis(WAIT));
        return server.accept();
    }

    /**
     * Reads one client frame: a big-endian unsigned 16-bit size, then that many bytes. The two
     * size bytes are put back in front so the result matches ClientPacket.toByteArray byte for
     * byte; for size 0x0105 (261) the array is 263 bytes and starts 1, 5.
     */
    private static byte[] readFrame(Socket socket) throws IOException {
        socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(WAIT));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int size = in.readUnsignedShort();
        byte[] frame = new byte[size + 2];
        frame[0] = (byte) (size >> 8);
        frame[1] = (byte) size;
        in.readFully(frame, 2, size);
        return frame;
    }

    private static byte[] frame(byte code, byte[] body) {
        // Builds a server frame: two size bytes, the code, then the body; ByteBuffer is big-endian
        // by default. The size counts the code byte plus the body, so a 3-byte body gives size 4
        // and a 6-byte array.
        ByteBuffer buffer = ByteBuffer.allocate(body.length + 3);
        buffer.putShort((short) (body.length + 1));
        buffer.put(code);
        buffer.put(body);
        return buffer.array();
    }

    /**
     * Joins two frames so that they arrive in one socket write.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Minimal client packet with code 20 carrying the given text; tests build a second instance
     * with the same text to get the bytes they expect on the wire.
     */
    private static class TextPacket extends ClientPacket<String> {
        private final String text;

        TextPacket(String text) {
            this.text = text;
        }

        @Override
        public byte getCode() {
            return 20;
        }

        @Override
        public String getData() {
            return text;
        }
    }

    /**
     * Turns every listener callback into an event string or a queued packet; as an inner class it
     * writes to the running test's queues, and tests subclass it to act on a callback.
     */
    private class RecordingListener implements SocketClientListener {
        @Override
        public void onRead(Client client, Packet packet) {
            // Decoded packets are cast to ServerPacket so the test can read code and body.
            packets.add((ServerPacket) packet);
        }

        @Override
        public void onRead(Client client, ByteBuffer buffer) {
        }

        @Override
        public void onWrite(Client client, Packet packet) {
            events.add("write " + ((ClientPacket) packet).getCode());
        }

        @Override
        public void onConnecting(Client client) {
            events.add("connecting");
        }

        @Override
        public void onConnected(Client client) {
            events.add("connected");
        }

        @Override
        public void onDisconnected(Client client) {
            events.add("disconnected");
        }

        @Override
        public void onExceptionCaught(Client client, Throwable ex) {
            // Exceptions become events too, so an unexpected one shows up as a mismatch in the
            // next assertEquals instead of going unseen.
            events.add("exception " + ex);
        }
    }
}
