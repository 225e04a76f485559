package com.cynorio.socket;

import java.io.IOException;

/**
 * A packet on the dispatch server connection, in either direction.
 */
public interface Packet {

    /**
     * The whole frame: size field, code byte and body.
     */
    byte[] toByteArray() throws IOException;
}
