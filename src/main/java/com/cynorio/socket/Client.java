package com.cynorio.socket;

import android.util.Log;

import com.cynorio.db.TxEngine;
import com.cynorio.socket.packet.ServerPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

/**
 * Connection to the dispatch server. After connect() one background thread opens a socket to the
 * host and port of the current TxEngine row, writes the queued frames, reads and decodes the
 * server frames and reports everything to the listener; when a connection ends it connects again
 * after a short pause, until close() is called. send, reconn, close and updateConnectionHost may be
 * called from any thread.
 */
public class Client {
    private static final String TAG = "Client";

    private static final int CONNECT_TIMEOUT = 10 * 1000; // ms
    private static final int RECONNECT_DELAY = 3 * 1000; // ms
    private static final int SELECT_TIMEOUT = 1000; // ms
    /**
     * One read takes at most 8 KiB; the rest stays in the socket for the next pass.
     */
    private static final int READ_BUFFER_SIZE = 8 * 1024;

    private final SocketClientListener listener;
    private final SocketFrameDecoder decoder;

    /**
     * Packets waiting to be written, in the order they were sent.
     */
    private final LinkedList<Packet> queue = new LinkedList<>();

    /**
     * The connection thread; null while the client is closed. A thread that is no longer this one
     * finishes its connection and stops.
     */
    private Thread thread;
    /**
     * Selector of the running connection, so send, reconn and close can wake its select; null
     * between connections.
     */
    private Selector selector;
    /**
     * True only from a finished connect until the connection ends or close(); it implies selector
     * is set, as both are cleared together.
     */
    private boolean connected;
    /**
     * Set by reconn, cleared when the next connection starts.
     */
    private boolean reconnect;
    /**
     * Taken modulo the row count in getAddress.
     */
    private int hostIndex;

    public Client(SocketClientListener listener, SocketFrameDecoder decoder) {
        this.listener = listener;
        this.decoder = decoder;
    }

    /**
     * Starts connecting; does nothing while the client is already started.
     */
    public synchronized void connect() {
        // A second thread would share every field with the first.
        if (thread != null) {
            return;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Client.this.run();
            }
        }, "SocketClient");
        thread.start();
    }

    /**
     * Queues a packet for writing. Packets sent while no connection is established are dropped,
     * so the first packet of every connection is the one onConnected sends.
     */
    public synchronized void send(Packet packet) {
        if (!connected) {
            Log.d(TAG, "Not connected, dropped: " + packet);
            return;
        }

        queue.add(packet);
        // Wakes the select so the packet goes out now, not up to SELECT_TIMEOUT later.
        selector.wakeup();
    }

    /**
     * Drops the current connection; a new one is made after the usual pause. Does nothing while
     * the client is closed.
     */
    public synchronized void reconn() {
        if (thread == null) {
            return;
        }

        // The running connection sees this at its next isActive check and ends; run then pauses
        // and connects again.
        reconnect = true;
        if (selector != null) {
            selector.wakeup();
        }
    }

    /**
     * Closes the connection and stops reconnecting until connect() is called again.
     */
    public synchronized void close() {
        // Clearing thread is what stops the loop; the old thread notices at its next check.
        thread = null;
        connected = false;
        queue.clear();
        if (selector != null) {
            selector.wakeup();
        }
        // Wakes a thread waiting in pause, so it stops at once.
        notifyAll();
    }

    /**
     * Moves to the next TxEngine row for the following connections, wrapping after the last one.
     */
    public synchronized void updateConnectionHost() {
        hostIndex++;
    }

    private void run() {
        // An ended or failed connection leads to another, after the pause, only while this is
        // still the current thread.
        while (isCurrentThread()) {
            try {
                runConnection();
            } catch (Exception e) {
                // Errors of a thread closed meanwhile are not reported.
                if (isCurrentThread()) {
                    listener.onExceptionCaught(this, e);
                }
            }
            pause();
        }
    }

    /**
     * One connection, from the connect attempt until it ends.
     */
    private void runConnection() throws IOException {
        Selector selector;
        SocketChannel channel = null;
        boolean established = false;

        // Checked and stored under the lock, so close() either finds this selector and wakes it,
        // or this thread sees it is no longer current.
        synchronized (this) {
            if (Thread.currentThread() != thread) {
                return;
            }
            reconnect = false;
            selector = Selector.open();
            this.selector = selector;
        }

        try {
            // Reported for every attempt; onDisconnected follows only one that got established.
            listener.onConnecting(this);

            InetSocketAddress address = getAddress();
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            // Returns at once on a non-blocking channel; finishConnect in the loop completes it.
            channel.connect(address);
            SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
            // select wakes at least once a second, so a connect that hangs fails on the first pass
            // after 10 s, about 11 s at most.
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;

            ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
            ByteBuffer writeBuffer = null;
            Packet writing = null;

            while (isActive()) {
                selector.select(SELECT_TIMEOUT);
                // Keys are not examined: every pass tries both read and write, so the selected set
                // is just emptied.
                selector.selectedKeys().clear();

                if (!established) {
                    // False while the connect is pending; a refused connect throws and ends this
                    // attempt.
                    if (!channel.finishConnect()) {
                        if (System.currentTimeMillis() > deadline) {
                            throw new SocketTimeoutException("Connection to " + address + " timed out");
                        }
                        continue;
                    }

                    established = true;
                    // Bytes left from the previous connection must not join the new stream.
                    decoder.reset();
                    synchronized (this) {
                        if (isActive()) {
                            // Skipped when close() or reconn() came meanwhile, so send keeps
                            // dropping packets.
                            queue.clear();
                            connected = true;
                        }
                    }
                    listener.onConnected(this);
                }

                ((Buffer) readBuffer).clear();
                // Returns 0 when nothing arrived; -1 only at end of stream.
                int count = channel.read(readBuffer);
                if (count < 0) {
                    // closed by the server
                    break;
                }
                if (count > 0) {
                    ((Buffer) readBuffer).flip();
                    // A read-only view with its own position, so the listener cannot move where
                    // decode starts.
                    listener.onRead(this, readBuffer.asReadOnlyBuffer());
                    for (ServerPacket packet : decoder.decode(readBuffer)) {
                        listener.onRead(this, packet);
                    }
                }

                // Writes queued packets until the queue is empty or the socket takes no more; a
                // part-written packet keeps writeBuffer set and goes on next pass.
                while (true) {
                    if (writeBuffer == null) {
                        writing = nextPacket();
                        if (writing == null) {
                            break;
                        }
                        writeBuffer = encode(writing);
                        if (writeBuffer == null) {
                            continue;
                        }
                    }

                    channel.write(writeBuffer);
                    if (writeBuffer.hasRemaining()) {
                        break;
                    }

                    writeBuffer = null;
                    // Reported only once every byte of the packet was written.
                    listener.onWrite(this, writing);
                }

                // OP_WRITE only while a packet is part written; a writable socket would otherwise
                // make every select return at once.
                key.interestOps(SelectionKey.OP_READ | (writeBuffer != null ? SelectionKey.OP_WRITE : 0));
            }
        } finally {
            synchronized (this) {
                // After close() and connect() a newer connection may already own these fields.
                if (this.selector == selector) {
                    connected = false;
                    queue.clear();
                    this.selector = null;
                }
            }

            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
            selector.close();

            // Only an established connection reports its end; a failed attempt is reported through
            // onExceptionCaught instead.
            if (established) {
                listener.onDisconnected(this);
            }
        }
    }

    private InetSocketAddress getAddress() throws IOException {
        // Read at every attempt, so changed rows take effect with the next connection.
        List<TxEngine> engines = TxEngine.getTxEngineList();

        if (engines == null || engines.isEmpty()) {
            throw new IOException("No dispatch server address");
        }

        TxEngine engine;
        synchronized (this) {
            // Example: hostIndex 5 with 3 rows picks row 2.
            engine = engines.get(hostIndex % engines.size());
        }
        return new InetSocketAddress(engine.host, engine.port);
    }

    /**
     * A packet that cannot be encoded is logged and skipped.
     */
    private ByteBuffer encode(Packet packet) {
        try {
            return ByteBuffer.wrap(packet.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Cannot encode " + packet, e);
            return null;
        }
    }

    private synchronized Packet nextPacket() {
        return queue.poll();
    }

    private synchronized boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * False once the connection has to end: the client was closed or a reconnect was asked for.
     */
    private synchronized boolean isActive() {
        return Thread.currentThread() == thread && !reconnect;
    }

    /**
     * Waits before the next connection attempt, so a server that refuses at once is not hammered;
     * close() ends the wait.
     */
    private synchronized void pause() {
        if (Thread.currentThread() != thread) {
            return;
        }

        try {
            // An early or spurious wakeup only shortens the pause; run checks the thread again
            // either way.
            wait(RECONNECT_DELAY);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
