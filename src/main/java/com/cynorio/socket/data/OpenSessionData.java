package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Answer to an open session request: result 1 means opened; otherwise error may carry the text to
 * show.
 */
@Message
public class OpenSessionData {
    @Index(0) public int result;
    @Index(1) public int autoType;
    /**
     * A reply without index 2 still decodes, and error stays null.
     */
    @Index(2) @Optional public String error;
}
