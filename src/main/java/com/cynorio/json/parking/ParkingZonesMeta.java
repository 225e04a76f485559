/*
 * A plain holder filled only through its constructor; the arguments run limit, next, offset,
 * previous, totalCount, so callers must pass the values in that order.
 */
package com.cynorio.json.parking;

/**
 * Page information of the parking zones list.
 */
public class ParkingZonesMeta {
    public int limit;
    public String next;
    public int offset;
    public String previous;
    public int totalCount;

    public ParkingZonesMeta(int limit, String next, int offset, String previous, int totalCount) {
        this.limit = limit;
        this.next = next;
        this.offset = offset;
        this.previous = previous;
        this.totalCount = totalCount;
    }
}
