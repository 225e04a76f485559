/*
 * Holds the given meta and zone list as references, without copying them.
 */
package com.cynorio.json.parking;

import java.util.ArrayList;

/**
 * One page of parking zones.
 */
public class ParkingZones {
    public ParkingZonesMeta meta;
    public ArrayList<ParkingObject> objects;

    public ParkingZones(ParkingZonesMeta meta, ArrayList<ParkingObject> objects) {
        this.meta = meta;
        this.objects = objects;
    }
}
