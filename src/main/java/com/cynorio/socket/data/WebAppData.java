package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A web page the app shows in a menu or tab; type is a WebApp.Type id.
 */
@Message
public class WebAppData {
    @Index(0) public int id;
    @Index(1) public String name;
    @Index(2) public String url;
    /**
     * An id resolved through WebApp.Type, sent as a plain int.
     */
    @Index(3) public int type;
}
