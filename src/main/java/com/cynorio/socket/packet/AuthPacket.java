package com.cynorio.socket.packet;

import com.cynorio.App;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * First packet of every connection: the call sign and password the driver logged in with, and the
 * version of the config the app holds (0 asks for a full config). The packet is its own body, and
 * the values are read when it is built.
 */
@Message
public class AuthPacket extends ClientPacket<AuthPacket> {

    /**
     * The Index values set the order on the wire: login, password, version.
     */
    @Index(0)
    public String login;

    @Index(1)
    public String password;

    @Index(2)
    public int version;

    /**
     * The values are copied when the packet is built, so it must be built after the login is
     * stored.
     */
    public AuthPacket(App app) {
        login = app.getPreferences().getLogin();
        password = app.getPreferences().getPassword();
        version = app.getPreferences().getVersion();
    }

    @Override
    public byte getCode() {
        return PacketCode.AUTH_PACKET_CODE;
    }

    @Override
    public AuthPacket getData() {
        return this;
    }
}
