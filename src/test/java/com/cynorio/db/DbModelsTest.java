/*
 * Initializes the ActiveAndroid ORM before each test on a plain Application, then saves models
 * with save() and reads them back through the models' static queries. The helpers save a zone
 * corner, a parking or a dated order. The tests cover a zone's point-in-area check, parkings found
 * through a driver and queue positions, deleting orders together with their addresses, and a
 * repeated orderId replacing the stored row.
 */
package com.cynorio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

/**
 * The db models and their queries on the SQLite ORM: rows saved and read back, joins, cascade
 * deletes and the unique-replace rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbModelsTest {

    @Before
    public void setUp() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void zoneIsSavedAndLoadedWithItsCoordinates() {
        final Zone zone = new Zone();
        zone.zoneId = 3;
        zone.name = "Centre";
        zone.save();
        saveCoordinate(zone, 55.0, 37.0);
        saveCoordinate(zone, 55.0, 38.0);
        saveCoordinate(zone, 56.0, 38.0);
        saveCoordinate(zone, 56.0, 37.0);

        final Zone loaded = Zone.getById(3);
        assertEquals("Centre", loaded.name);
        // Coordinates are looked up by the zone's row id from getId(), not by its zoneId 3.
        final List<ZoneCoordinate> coordinates = ZoneCoordinate.getCoordinates(loaded.getId());
        assertEquals(4, coordinates.size());
        assertEquals(3, coordinates.get(0).zone.zoneId);
        // The four corners span latitude 55–56 and longitude 37–38, so 55.5,37.5 lies inside and
        // longitude 39.0 lies outside.
        assertTrue(loaded.contains(55.5, 37.5));
        assertFalse(loaded.contains(55.5, 39.0));
    }

    @Test
    public void parkingQueuesAreFoundThroughTheirDrivers() {
        final Parking unused = saveParking(10, "Airport");
        final Parking north = saveParking(11, "North");
        final Parking south = saveParking(12, "South");
        south.addDriver(500);
        south.addDriver(501);
        // Driver 502 is added with an explicit 0. The test expects it at position 0 and 501 at
        // position 2. After 502 is deleted, 500 is expected at 0 and 502 at -1, the not-found
        // result.
        south.addDriver(502, 0);
        north.addDriver(501);

        // Driver 501 is queued only at north and south, so exactly those two come back and the
        // airport parking does not.
        final List<Parking> parkings = Parking.getParkings(501);
        assertEquals(2, parkings.size());
        assertTrue(parkings.contains(north));
        assertTrue(parkings.contains(south));
        assertFalse(parkings.contains(unused));
        assertEquals(0, DriverParking.getDriverPosition(502, south.getId()));
        assertEquals(2, DriverParking.getDriverPosition(501, south.getId()));

        DriverParking.deleteDriver(502);
        assertEquals(0, DriverParking.getDriverPosition(500, south.getId()));
        assertEquals(-1, DriverParking.getDriverPosition(502, south.getId()));
    }

    @Test
    public void deletingOrdersDeletesTheirAddresses() {
        final Order order = saveOrder(77, "1 Main St");
        final Address destination = new Address();
        destination.order = order;
        destination.type = Address.Type.TO;
        destination.address = "2 Side St";
        destination.save();
        assertEquals(1, Order.destinationsQuery(order.getId()).execute().size());

        // Deleting all orders must also remove the destination saved against this order, leaving
        // the Address table empty.
        Order.deleteAll();
        assertNull(Order.getOrderById(77));
        assertTrue(new Select().from(Address.class).execute().isEmpty());
    }

    @Test
    public void anOrderWithAKnownOrderIdReplacesTheStoredOne() {
        saveOrder(77, "1 Main St");
        // A second save with orderId 77 replaces the stored row instead of adding one, so a single
        // row with the new address remains.
        saveOrder(77, "3 New St");

        assertEquals("3 New St", Order.getOrderById(77).address);
        assertEquals(1, new Select().from(Order.class).execute().size());
    }

    private static void saveCoordinate(Zone zone, double lat, double lng) {
        final ZoneCoordinate coordinate = new ZoneCoordinate();
        coordinate.zone = zone;
        coordinate.lat = lat;
        coordinate.lng = lng;
        coordinate.save();
    }

    private static Parking saveParking(int parkingId, String name) {
        final Parking parking = new Parking();
        parking.parkingId = parkingId;
        parking.name = name;
        parking.save();
        return parking;
    }

    private static Order saveOrder(int orderId, String address) {
        final Order order = new Order();
        order.orderId = orderId;
        order.address = address;
        order.date = new Date();
        order.save();
        return order;
    }
}
