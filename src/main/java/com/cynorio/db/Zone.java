/*
 * Persists zones by their external ZoneId and name, and answers whether a latitude/longitude lies
 * inside a zone. It does this with a polygon built from the ZoneCoordinate rows linked to the
 * zone. The polygon is built lazily and cached in the instance; it is not a column, so each
 * freshly loaded Zone rebuilds it.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;
import com.cynorio.socket.data.ZoneData;

import java.util.List;

@Table(name = "Zones")
public class Zone extends Model {
    /**
     * Unique with REPLACE: saving a Zone whose ZoneId already exists replaces that row instead of
     * failing.
     */
    @Column(name = "ZoneId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int zoneId;

    @Column(name = "Name")
    public String name;

    private Polygon mPolygon;

    @SuppressWarnings("unused")
    public Zone() {
    }

    public Zone(ZoneData zone) {
        this.zoneId = zone.id;
        this.name = zone.name;
    }

    public static Zone createZone(ZoneData zone) {
        Zone zoneDb = new Zone(zone);
        zoneDb.save();

        return zoneDb;
    }

    public static void deleteAll() {
        new Delete().from(Zone.class).execute();
    }

    public static Zone getById(int id) {
        return new Select().from(Zone.class).where("ZoneId = ?", id).executeSingle();
    }

    @SuppressWarnings("unused")
    public boolean contains(double lat, double lng) {
        if (mPolygon == null) buildPolygon();
        return getPolygon().contains(new Point((float) lat, (float) lng));
    }

    private void buildPolygon() {
        // Coordinates are looked up by this row's database id, because ZoneCoordinate.zone stores
        // that id, not ZoneId. Vertices are added in query order, with latitude and longitude
        // narrowed to float.
        List<ZoneCoordinate> coordinates = ZoneCoordinate.getCoordinates(getId());
        Polygon.Builder builder = Polygon.Builder();
        for (ZoneCoordinate coordinate : coordinates) {
            builder.addVertex(new Point((float) coordinate.lat, (float) coordinate.lng));
        }
        mPolygon = builder.build();
    }

    public Polygon getPolygon() {
        if (mPolygon == null) {
            buildPolygon();
        }
        return mPolygon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Zone zone = (Zone) o;

        if (zoneId != zone.zoneId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Equal zones always share zoneId, so using it as the hash keeps hashCode consistent with
        // equals.
        return zoneId;
    }
}
