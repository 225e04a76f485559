/*
 * MessagePack auth reply. driverId and driverUuid are @Optional, so when absent they stay 0 and
 * null.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class AuthData {
    @Index(0) public int resultCode;
    @Index(1) @Optional public int driverId;
    @Index(2) @Optional public String driverUuid;
}
