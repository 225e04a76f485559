/*
 * Assigns each message type in the socket protocol its one-byte code; the client packet classes
 * return one of these from getCode, and ServerPacket keeps its code as a raw byte. Because these
 * are fields of an interface, they are implicitly public static final. Every value listed is
 * distinct and fits in a signed byte, and both must stay true for a code to identify its packet.
 */
package com.cynorio.socket.packet;

public interface PacketCode {
    byte CONFIG_PACKET_CODE = 1;
    byte AUTH_PACKET_CODE = 2;
    byte OPEN_SESSION_PACKET_CODE = 3;
    byte CLOSE_SESSION_PACKET_CODE = 4;
    byte PARCKINGS_QUEUES_PACKET_CODE = 5;
    byte PARKING_UPDATE_PACKET_CODE = 6;
    byte ORDER_PACKET_CODE = 7;
    byte BROADCAST_PACKET_CODE = 8;
    byte PUSH_TAXIMETER_STATE = 9;
    byte PULL_TAXIMETER_STATE = 10;
    byte ACCEPT_ORDER_PACKET_CODE = 11;
    byte DELETE_ORDER_PACKET_CODE = 12;
    byte ORDER_STATE_PACKET_CODE = 13;
    byte ORDER_DETAILS_PACKET_CODE = 14;
    byte CANCEL_ORDER_PACKET_CODE = 17;
    byte TAKE_PARKING_PACKET_CODE = 18;
    byte MESSAGE_PACKET_CODE = 20;
    byte ANSWER_PACKET_CODE = 21;
    byte LEAVE_ALL_PARKINGS_PACKET_CODE = 22;
    byte DELETE_DRIVER_FROM_ALL_PARKINGS_CODE = 23;
    byte SESSION_OPENED_PACKET_CODE = 24;
    byte RESERVED_ORDERS_PACKET_CODE = 25;
    /**
     * This group is declared in descending numeric order; only the values matter, not the order of
     * declaration.
     */
    byte BAN_PACKET_CODE = 34;
    byte CALL_CLIENT_PACKET_CODE = 33;
    byte ORDER_DONE_PACKET_CODE = 32;
    byte DISCONNECT_PACKET_CODE = 31;
    byte CURRENT_ORDER_PACKET_CODE = 30;
    byte CLEAN_BROADCAST_PACKET_CODE = 29;
    byte DRIVER_IB_DANGER_PACKET_CODE = 26;
    byte GET_DRIVER_LOCATION_PACKET_CODE = 27;
    byte BREAK_PACKET_CODE = 28;
    byte CHECK_UPDATE_PACKET_CODE = 41;
    byte TARIFF_ZONE_PACKET_CODE = 42;
    byte ORDER_RESTORE_PACKET_CODE = 48;
    byte ORDER_UPDATE_PACKET_CODE = 47;
    byte RATING_PACKET_CODE = 46;
    byte ILLEGITIMATE_ORDER_PACKET_CODE = 50;
    byte DRIVER_BALANCE_UPDATE_PACKET_CODE = 49;
    byte SOS_PACKET_CODE = 16;
    byte DRIVER_STATE_PACKET_CODE = 40;
    /**
     * 127 is the largest value a Java byte can hold, so no code can go above it.
     */
    byte ACK_PACKET_CODE = 127;

    /**
     * The UpUp, RBT and multi-taxi blocks each use five consecutive codes for listing, accepting,
     * confirming, pricing and deleting orders.
     */
    byte UPUP_ORDERS = 51;
    byte ACCEPT_UPUP_ORDER = 52;
    byte UPUP_ORDER_ACCEPTED = 53;

    byte UPUP_TARIFF = 54;
    byte UPUP_ORDER_DELETE = 55;

    byte RBT_ORDERS = 56;
    byte ACCEPT_RBT_ORDER = 57;
    byte RBT_ORDER_ACCEPTED = 58;

    byte RBT_TARIFF = 59;
    byte RBT_ORDER_DELETE = 60;

    byte TRANSFER = 61;
    byte BANK_CARD_PAYMENT_STATE = 62;

    byte SHOW_QR_CODES = 63;
    byte SHOW_NOTIFICATION = 64;

    byte MULTI_TAXI_ORDERS = 65;
    byte ACCEPT_MULTI_TAXI_ORDER = 66;
    byte MULTI_TAXI_ORDER_ACCEPTED = 67;
    byte MULTI_TAXI_ORDER_DELETE = 68;
    byte MULTI_TAXI_TARIFF = 69;

    byte ADD_TARIFF = 70;

    byte LOAD_AUDIO_FILE = 71;
    byte PLAY_AUDIO_FILES = 72;

    byte CLIENT_INFO_PACKET = 73;
    byte CALL_TO_DISPATCHER_PACKET = 74;

    byte EDIT_ORDER_EXTRAS_PACKET = 75;

    byte GET_AVAILABLE_EXTRAS_PACKET = 76;

    byte LOAD_AUTO_INFORM_FILES = 77;

    /**
     * The exchange codes sit in the range 36 to 39 rather than following 77.
     */
    byte EXCHANGE_ORDERS = 36;
    byte EXCHANGE_TARIFF = 39;
    byte EXCHANGE_ORDER_ACCEPT = 37;
    byte EXCHANGE_ORDER_DELETE = 38;

}
