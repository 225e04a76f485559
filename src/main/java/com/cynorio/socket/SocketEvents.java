package com.cynorio.socket;

import com.cynorio.socket.data.ExtrasList;
import com.cynorio.socket.packet.ServerPacket;

/**
 * Events the socket layer posts on the app's EventBus.
 */
public class SocketEvents {

    /**
     * Every decoded server packet, whether or not a handler serves its code.
     */
    public static class PacketReadEvent {
        /**
         * Posted for every code, so subscribers must filter by the packet's code themselves.
         */
        public final ServerPacket packet;

        public PacketReadEvent(ServerPacket packet) {
            this.packet = packet;
        }
    }

    /**
     * Posted sticky; state is 3 while connecting, 4 when connected and 2 when disconnected.
     */
    public static class ConnectionStateEvent {
        /**
         * Because it is sticky, a subscriber registering later still gets the last state at once.
         */
        public final int state;

        public ConnectionStateEvent(int state) {
            this.state = state;
        }
    }

    /**
     * Posted sticky once the server accepts the login; removed again on disconnect.
     */
    public static class AuthEvent {
    }

    public static class ExceptionEvent {
        public final Throwable exception;

        public ExceptionEvent(Throwable exception) {
            this.exception = exception;
        }
    }

    /**
     * The extras the server allows for the current order, the answer to GetAvailableExtrasPacket.
     */
    public static class GetExtrasEvent {
        /**
         * Answers a GetAvailableExtrasPacket and relates to the current order only.
         */
        public final ExtrasList list;

        public GetExtrasEvent(ExtrasList list) {
            this.list = list;
        }
    }
}
