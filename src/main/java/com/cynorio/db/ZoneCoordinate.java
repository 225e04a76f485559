/*
 * Stores the vertices of a zone outline, one latitude/longitude row per point, each linked to its
 * Zone row. getCoordinates returns them for Zone's polygon building.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.PointData;

import java.util.List;

@Table(name = "ZoneCoordinates")
public class ZoneCoordinate extends Model {
    /**
     * CASCADE removes a zone's coordinates when its Zone row is deleted.
     */
    @Column(name = "Zone", onDelete = Column.ForeignKeyAction.CASCADE)
    public Zone zone;

    @Column(name = "Lat")
    public double lat;

    @Column(name = "Lng")
    public double lng;

    @SuppressWarnings("unused")
    public ZoneCoordinate() {
    }

    public ZoneCoordinate(Zone zone, PointData point) {
        this.zone = zone;
        this.lat = point.lat;
        this.lng = point.lng;
    }

    public static ZoneCoordinate createCoordinate(Zone zone, PointData point) {
        ZoneCoordinate coordinate = new ZoneCoordinate(zone, point);
        coordinate.save();

        return coordinate;
    }

    /**
     * The argument is matched against the Zone column, which holds the owning Zone's row id (Zone
     * passes getId()), not its ZoneId.
     */
    public static List<ZoneCoordinate> getCoordinates(long zoneId) {
        return new Select().from(ZoneCoordinate.class).where("Zone = ?", zoneId).execute();
    }
}
