package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * A tab of the order list; order types name the tab they belong to by this id.
 */
@Message
public class OrderTabData {
    /**
     * Order types refer to the tab by this id, so it must match theirs.
     */
    @Index(0) public int id;
    @Index(1) public String name;
    /**
     * The filters the company lets the driver set on this tab (FilterPreferences); absent is off.
     */
    @Index(2) @Optional public boolean priceFilter;
    /**
     * Each filter decodes as false when its index is missing.
     */
    @Index(3) @Optional public boolean radiusFilter;
    @Index(4) @Optional public boolean destinationFilter;
    @Index(5) @Optional public boolean autoAcceptFilter;
}
