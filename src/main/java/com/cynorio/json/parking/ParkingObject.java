package com.cynorio.json.parking;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * A parking zone drawn on the drivers map. color is a #AARRGGBB string; coordinates is the border,
 * not closed.
 */
public class ParkingObject {
    /**
     * Alpha comes first, the form android.graphics.Color.parseColor reads.
     */
    public String color;
    public String company;
    public int companyId;
    public ArrayList<GeoPoint> coordinates;
    public int id;
    public String parkingName;
    public int parkingId;
    public String resourceUri;
    public int type;

    /**
     * Keeps the given list itself, so later changes the caller makes to it show here.
     */
    public ParkingObject(String color, String company, int companyId, ArrayList<GeoPoint> coordinates, int id,
                         String parkingName, int parkingId, String resourceUri, int type) {
        this.color = color;
        this.company = company;
        this.companyId = companyId;
        this.coordinates = coordinates;
        this.id = id;
        this.parkingName = parkingName;
        this.parkingId = parkingId;
        this.resourceUri = resourceUri;
        this.type = type;
    }
}
