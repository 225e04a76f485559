/*
 * Receives callbacks from the socket client and routes them. Each decoded server packet is logged,
 * passed to a ResponseHandler and posted on the EventBus, then run by the handler registered for
 * its code on a single background thread. Raw reads and all writes feed an IdleHandler, and writes
 * also go to the ResponseHandler. Connection changes publish sticky ConnectionStateEvent values. A
 * connect creates the worker thread and sends an AuthPacket, a disconnect shuts that thread down
 * and clears the sticky AuthEvent, and any exception leads to a host update and a reconnect.
 */
package com.cynorio.socket;

import android.util.Log;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.handler.AbstractPacketHandler;
import com.cynorio.socket.handler.AcceptExchangeOrderHandler;
import com.cynorio.socket.handler.AcceptExternalOrderHandler;
import com.cynorio.socket.handler.AcceptOrderHandler;
import com.cynorio.socket.handler.AddTariffHandler;
import com.cynorio.socket.handler.AuthHandler;
import com.cynorio.socket.handler.BanHandler;
import com.cynorio.socket.handler.BankCardPaymentStateHandler;
import com.cynorio.socket.handler.BreakHandler;
import com.cynorio.socket.handler.BroadcastOrderHandler;
import com.cynorio.socket.handler.CallToDispatcherHandler;
import com.cynorio.socket.handler.CancelOrderHandler;
import com.cynorio.socket.handler.CheckUpdateHandler;
import com.cynorio.socket.handler.CleanBroadcastOrdersHandler;
import com.cynorio.socket.handler.CloseSessionHandler;
import com.cynorio.socket.handler.ConfigHandler;
import com.cynorio.socket.handler.CurrentOrderHandler;
import com.cynorio.socket.handler.DeleteDriverFromAllParkingsHandler;
import com.cynorio.socket.handler.DeleteOrderHandler;
import com.cynorio.socket.handler.DisconnectHandler;
import com.cynorio.socket.handler.DownloadAutoInformFileHandler;
import com.cynorio.socket.handler.DriverInDangerHandler;
import com.cynorio.socket.handler.DriverLocationHandler;
import com.cynorio.socket.handler.DriversStatesHandler;
import com.cynorio.socket.handler.ExchangeOrderHandler;
import com.cynorio.socket.handler.ExchangeTariffHandler;
import com.cynorio.socket.handler.GetAvailableExtrasHandler;
import com.cynorio.socket.handler.IllegitimateOrderHandler;
import com.cynorio.socket.handler.LeaveAllParkingsHandler;
import com.cynorio.socket.handler.LoadAudioFileHandler;
import com.cynorio.socket.handler.MessageHandler;
import com.cynorio.socket.handler.MultiTaxiOrderAcceptedHandler;
import com.cynorio.socket.handler.MultiTaxiOrderHandler;
import com.cynorio.socket.handler.MultiTaxiTariffHandler;
import com.cynorio.socket.handler.NotificationHandler;
import com.cynorio.socket.handler.OpenSessionHandler;
import com.cynorio.socket.handler.OrderDetailsHandler;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.handler.OrderStateHandler;
import com.cynorio.socket.handler.ParkingUpdateHandler;
import com.cynorio.socket.handler.ParkingsQueuesHandler;
import com.cynorio.socket.handler.PlayAudioFilesHandler;
import com.cynorio.socket.handler.PullTaximeterStateHandler;
import com.cynorio.socket.handler.QrCodesHandler;
import com.cynorio.socket.handler.QuestionHandler;
import com.cynorio.socket.handler.RatingHandler;
import com.cynorio.socket.handler.RbtOrderAcceptedHandler;
import com.cynorio.socket.handler.RbtOrderHandler;
import com.cynorio.socket.handler.RbtTariffHandler;
import com.cynorio.socket.handler.ReservedOrdersHandler;
import com.cynorio.socket.handler.RestoreOrderHandler;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.socket.handler.SosHandler;
import com.cynorio.socket.handler.TakeParkingHandler;
import com.cynorio.socket.handler.TariffZoneHandler;
import com.cynorio.socket.handler.TransferHandler;
import com.cynorio.socket.handler.UpUpOrderAcceptedHandler;
import com.cynorio.socket.handler.UpUpOrderHandler;
import com.cynorio.socket.handler.UpUpTariffHandler;
import com.cynorio.socket.handler.UpdateOrderHandler;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.ServerPacket;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketHandler implements SocketClientListener {
    private static final String TAG = SocketHandler.class.getSimpleName();

    private final App app;
    private final EventBus eventBus;
    private final IdleHandler idleHandler;
    private final ResponseHandler responseHandler;

    /**
     * Maps a packet code to its handler. It is filled once by the constructor and afterwards only
     * read, in onRead.
     */
    private final Map<Byte, AbstractPacketHandler> handlers = new HashMap<>();
    /**
     * Null until the first onConnected. It is recreated on each connect and shut down on
     * disconnect. Because it has a single thread, handlers run one at a time in the order their
     * packets arrived, so two handlers never overlap.
     */
    private ExecutorService executor;

    public SocketHandler(App app) {
        this.app = app;
        eventBus = app.getEventBus();
        idleHandler = new IdleHandler(app);
        responseHandler = new ResponseHandler(app);
        // Every handler is built here when the object is created, so the map is complete before
        // any packet can arrive.
        registerPacketHandlers(app);
    }

    /**
     * Each code gets its own handler instance, even where one class serves several codes:
     * DeleteOrderHandler for 12, 38, 55, 60 and 68, and AcceptExternalOrderHandler for 52, 57 and
     * 66. Map.put replaces an existing entry, so registering a code twice would silently drop the
     * earlier handler.
     */
    private void registerPacketHandlers(App app) {
        handlers.put((byte) 2, new AuthHandler(app));
        handlers.put((byte) 11, new AcceptOrderHandler(app));
        handlers.put((byte) 34, new BanHandler(app));
        handlers.put((byte) 8, new BroadcastOrderHandler(app));
        handlers.put((byte) 17, new CancelOrderHandler(app));
        handlers.put((byte) 41, new CheckUpdateHandler(app));
        handlers.put((byte) 29, new CleanBroadcastOrdersHandler(app));
        handlers.put((byte) 4, new CloseSessionHandler(app));
        handlers.put((byte) 23, new DeleteDriverFromAllParkingsHandler(app));
        handlers.put((byte) 12, new DeleteOrderHandler(app));
        handlers.put((byte) 31, new DisconnectHandler(app));
        handlers.put((byte) 26, new DriverInDangerHandler(app));
        handlers.put((byte) 19, new DriverLocationHandler(app));
        handlers.put((byte) 40, new DriversStatesHandler(app));
        handlers.put((byte) 22, new LeaveAllParkingsHandler(app));
        handlers.put((byte) 20, new MessageHandler(app));
        handlers.put((byte) 3, new OpenSessionHandler(app));
        handlers.put((byte) 7, new OrderHandler(app));
        handlers.put((byte) 14, new OrderDetailsHandler(app));
        handlers.put((byte) 5, new ParkingsQueuesHandler(app));
        handlers.put((byte) 21, new QuestionHandler(app));
        handlers.put((byte) 46, new RatingHandler(app));
        handlers.put((byte) 25, new ReservedOrdersHandler(app));
        handlers.put((byte) 24, new SessionOpenedHandler(app));
        handlers.put((byte) 30, new CurrentOrderHandler(app));
        handlers.put((byte) 16, new SosHandler(app));
        handlers.put((byte) 28, new BreakHandler(app));
        handlers.put((byte) 1, new ConfigHandler(app));
        handlers.put((byte) 70, new AddTariffHandler(app));
        handlers.put((byte) 71, new LoadAudioFileHandler(app));
        handlers.put((byte) 72, new PlayAudioFilesHandler(app));
        handlers.put((byte) 18, new TakeParkingHandler(app));
        handlers.put((byte) 13, new OrderStateHandler(app));
        handlers.put((byte) 6, new ParkingUpdateHandler(app));
        handlers.put((byte) 42, new TariffZoneHandler(app));
        handlers.put((byte) 47, new UpdateOrderHandler(app));
        handlers.put((byte) 48, new RestoreOrderHandler(app));
        handlers.put((byte) 50, new IllegitimateOrderHandler(app));
        handlers.put((byte) 51, new UpUpOrderHandler(app));
        handlers.put((byte) 52, new AcceptExternalOrderHandler(app));
        handlers.put((byte) 53, new UpUpOrderAcceptedHandler(app));
        handlers.put((byte) 55, new DeleteOrderHandler(app));
        handlers.put((byte) 54, new UpUpTariffHandler(app));
        handlers.put((byte) 56, new RbtOrderHandler(app));
        handlers.put((byte) 57, new AcceptExternalOrderHandler(app));
        handlers.put((byte) 58, new RbtOrderAcceptedHandler(app));
        handlers.put((byte) 60, new DeleteOrderHandler(app));
        handlers.put((byte) 59, new RbtTariffHandler(app));
        handlers.put((byte) 36, new ExchangeOrderHandler(app));
        handlers.put((byte) 38, new DeleteOrderHandler(app));
        handlers.put((byte) 37, new AcceptExchangeOrderHandler(app));
        handlers.put((byte) 39, new ExchangeTariffHandler(app));
        handlers.put((byte) 61, new TransferHandler(app));
        handlers.put((byte) 10, new PullTaximeterStateHandler(app));
        handlers.put((byte) 62, new BankCardPaymentStateHandler(app));
        handlers.put((byte) 63, new QrCodesHandler(app));
        handlers.put((byte) 64, new NotificationHandler(app));
        handlers.put((byte) 65, new MultiTaxiOrderHandler(app));
        handlers.put((byte) 66, new AcceptExternalOrderHandler(app));
        handlers.put((byte) 67, new MultiTaxiOrderAcceptedHandler(app));
        handlers.put((byte) 68, new DeleteOrderHandler(app));
        handlers.put((byte) 69, new MultiTaxiTariffHandler(app));
        handlers.put((byte) 74, new CallToDispatcherHandler(app));
        handlers.put((byte) 76, new GetAvailableExtrasHandler(app));
        handlers.put((byte) 77, new DownloadAutoInformFileHandler(app));
    }

    @Override
    public void onRead(Client client, Packet packet) {
        // The cast assumes the client passes only ServerPacket instances to this overload. Any
        // other Packet type throws ClassCastException before anything is logged.
        final ServerPacket serverPacket = (ServerPacket) packet;
        Log.d(TAG, "Read:" + packet.toString());
        // ResponseHandler and EventBus subscribers get the packet on the calling thread before any
        // handler is queued. They see it whether or not a handler is registered for its code.
        responseHandler.onRead(serverPacket);
        eventBus.post(new SocketEvents.PacketReadEvent(serverPacket));

        // A code with no entry is never dispatched, so only the observers above see that packet.
        final AbstractPacketHandler handler = handlers.get(serverPacket.getCode());
        if (handler != null) {
            Log.d(TAG, "Execute handler: " + handler.getClass().getSimpleName());
            // Relies on onConnected having created executor. Handler work runs on the worker
            // thread, so the thread that delivers reads is not held up by it.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handler.handle(serverPacket);
                }
            });
        } else if (serverPacket.getCode() != 127) {
            serverPacket.getCode();
        }
    }

    /**
     * Raw buffer reads only notify IdleHandler. Decoding and dispatch come through the Packet
     * overload instead.
     */
    @Override
    public void onRead(Client client, ByteBuffer buffer) {
        idleHandler.onRead(client);
    }

    @Override
    public void onWrite(Client client, Packet packet) {
        Log.d(TAG, "Write:" + packet.toString());
        idleHandler.onWrite(client);
        // The cast requires every written packet to be a ClientPacket.
        responseHandler.onWrite((ClientPacket) packet);
    }

    @Override
    public void onConnecting(Client client) {
        Log.d(TAG, "Connecting");
        // postSticky keeps this as the latest ConnectionStateEvent, so subscribers that register
        // later still receive the current state.
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(3));
    }

    @Override
    public void onConnected(Client client) {
        Log.d(TAG, "Connected");
        // A fresh executor is needed for each connection because onDisconnected shut the old one
        // down, and a shut-down ExecutorService rejects new tasks. It is created before the
        // AuthPacket is sent, so it already exists when that reply has to be dispatched.
        executor = Executors.newSingleThreadExecutor();
        idleHandler.onConnected(client);
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(4));
        client.send(new AuthPacket(app));

        // Local broadcast orders are deleted and preferences reset on every connect. Both happen
        // after the auth request has already been sent.
        Order.deleteBroadcastOrders();
        app.getPreferences().reset();
    }

    @Override
    public void onDisconnected(Client client) {
        Log.d(TAG, "Disconnected");
        // The null check covers a disconnect that happens before any connect. shutdown lets
        // handlers already queued finish but refuses new ones.
        if (executor != null) {
            executor.shutdown();
        }
        // Removing the sticky AuthEvent means subscribers that register later do not receive the
        // authentication result from the closed connection.
        app.getEventBus().removeStickyEvent(SocketEvents.AuthEvent.class);
        idleHandler.onDisconnected(client);
        responseHandler.onDisconnected();
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(2));
    }

    @Override
    public void onExceptionCaught(Client client, Throwable ex) {
        // Every exception, whatever its type, is published first. The same client then updates its
        // host and reconnects.
        eventBus.post(new SocketEvents.ExceptionEvent(ex));
        client.updateConnectionHost();
        client.reconn();
    }
}
