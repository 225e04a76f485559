/*
 * Builds a TariffOrdersData body, writes it with msgpack into an ADD_TARIFF ServerPacket, and
 * passes it straight to AddTariffHandler.handle. It then looks the tariff up with Tariff.getTariff
 * by order type, car type, day and minute of the day. The car type and two order types are saved
 * first so the handler has rows to link to. Order type 4 lists tariff 77, while type 5 lists only
 * tariff 12, which is never sent, so the lookup for type 5 must find nothing.
 */
package com.cynorio.socket;

import com.cynorio.App;
import com.cynorio.db.CarType;
import com.cynorio.db.OrderType;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.TariffExtraData;
import com.cynorio.socket.data.TariffOrdersData;
import com.cynorio.socket.data.TariffZoneData;
import com.cynorio.socket.handler.AddTariffHandler;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.ServerPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A tariff pushed by the dispatch server (ADD_TARIFF) goes through AddTariffHandler into the
 * Tariffs table and is linked to the order types that list it, so the tariff query for that order
 * type, car type, day and time finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTariffPacketTest {

    static {
        // As on Android: msgpack templates built by reflection, not by code generation.
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
    }

    @Test
    public void pushedTariffIsStoredAndFoundForItsOrderType() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();

        CarType carType = new CarType();
        carType.carTypeId = 1;
        carType.name = "Sedan";
        carType.save();
        // typeId 4 and 5 are the ids used by orderTypeData below; the lookups use these objects'
        // row ids from getId().
        OrderType listed = orderType(4, "City");
        OrderType notListed = orderType(5, "Delivery");

        CommonTariffData tariff = new CommonTariffData();
        tariff.tariffId = 77;
        tariff.name = "Night";
        tariff.minPrice = 150;
        tariff.pricePerKm = 22.5f;
        tariff.idleDelay = 2;
        // the id of Tariff.Algorithm.TIME_AND_DISTANCE
        tariff.algorithm = 2;
        // Start 0 and end 24 * 60 = 1440 cover the whole day in minutes, so minute 600 (10:00) in
        // the query falls inside.
        tariff.startTimeStamp = 0;
        tariff.endTimeStamp = 24 * 60;
        // All seven days are listed, so day 3 in the query matches.
        tariff.days = Arrays.asList(1, 2, 3, 4, 5, 6, 7);
        // 1 is the carTypeId saved above; the lookup passes that car type's row id, so the handler
        // must map the server id to the row.
        tariff.autoTypes = Collections.singletonList(1);
        tariff.driverExtras = new ArrayList<TariffExtraData>();
        tariff.carExtras = new ArrayList<TariffExtraData>();
        tariff.zones = new ArrayList<TariffZoneData>();

        TariffOrdersData body = new TariffOrdersData();
        body.tariff = tariff;
        body.orderTypes = Arrays.asList(orderTypeData(4, 77), orderTypeData(5, 12));

        // Handled on the test thread; the packet is built from a code and msgpack bytes just as a
        // packet read from the socket would be.
        new AddTariffHandler(app).handle(new ServerPacket(PacketCode.ADD_TARIFF, new MessagePack().write(body)));

        // Arguments: order type row, car type row, day 3, minute 600.
        Tariff stored = Tariff.getTariff(listed.getId(), carType.getId(), 3, 600);
        assertEquals(77, stored.tariffId);
        assertEquals("Night", stored.name);
        // A delta of 0 requires the exact stored value.
        assertEquals(150, stored.minPrice, 0);
        assertEquals(22.5f, stored.pricePerKm, 0);
        // minutes on the wire, seconds in the table
        assertEquals(120, stored.idleDelay);
        assertEquals(Tariff.Algorithm.TIME_AND_DISTANCE, stored.algorithm);
        // Order type 5 does not list tariff 77, so no link exists and the result is null.
        assertNull(Tariff.getTariff(notListed.getId(), carType.getId(), 3, 600));
    }

    /**
     * Saves the type under its server id; after save() getId() returns the row id that the tariff
     * lookups take.
     */
    private static OrderType orderType(int id, String name) {
        OrderType type = new OrderType();
        type.typeId = id;
        type.name = name;
        type.save();
        return type;
    }

    private static OrderTypeData orderTypeData(int id, int tariffId) {
        OrderTypeData data = new OrderTypeData();
        data.id = id;
        data.tariffs = Collections.singletonList(tariffId);
        return data;
    }
}
