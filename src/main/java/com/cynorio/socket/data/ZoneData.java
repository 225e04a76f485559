package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A tariff zone with its border; the coordinates are stored apart from the zone, one
 * ZoneCoordinate row per point.
 */
@Message
public class ZoneData {
    @Index(0) public int id;
    @Index(1) public String name;
    /**
     * Each point becomes one ZoneCoordinate row, so an empty list gives none.
     */
    @Index(2) public List<PointData> coordinates;
}
