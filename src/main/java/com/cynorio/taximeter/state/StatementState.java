package com.cynorio.taximeter.state;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Statement;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The saved form of one statement, stored inside TaximeterState. Tariff and zone are kept as
 * their server ids (TariffId and ZoneId, -1 for none) and looked up again on restore; times are
 * whole seconds, distances metres. The end time is not kept: a restored statement ends when the
 * taximeter next closes it.
 */
@Message
public class StatementState {
    /**
     * Stored for a tariff or zone that is absent.
     */
    private static final int NONE = -1;

    @Index(0)
    public double distance;
    @Index(1)
    public double paidDistance;
    @Index(2)
    public int time;
    @Index(3)
    public int paidTime;
    @Index(4)
    public int tariff = NONE;
    @Index(5)
    public int zone = NONE;
    @Index(6)
    public double previousDistance;
    @Index(7)
    public double previousPaidDistance;
    @Index(8)
    public int previousTime;
    @Index(9)
    public int previousPaidTime;
    @Index(10)
    public long startTime;

    /**
     * The no-argument constructor is needed by MessagePack to rebuild the object.
     */
    public StatementState() {
    }

    public StatementState(Statement statement) {
        distance = statement.getDistance();
        paidDistance = statement.paidDistance;
        time = statement.getTime();
        // The cast keeps whole seconds and drops any fraction, so 12.7 is saved as 12.
        paidTime = (int) statement.paidTime;
        tariff = statement.getTariff() != null ? statement.getTariff().tariffId : NONE;
        // A tariff zone without its zone record is saved as NONE, the same as no zone.
        zone = statement.getTariffZone() != null && statement.getTariffZone().zone != null
                ? statement.getTariffZone().zone.zoneId : NONE;
        previousDistance = statement.getPreviousDistance();
        previousPaidDistance = statement.getPreviousPaidDistance();
        previousTime = (int) statement.getPreviousTime();
        previousPaidTime = (int) statement.getPreviousPaidTime();
        startTime = statement.getStartTime();
    }

    /**
     * A tariff or zone that is no longer stored comes back as null.
     */
    public Statement createStatement(Order order) {
        Statement statement = new Statement();
        // A zone is looked up only under a tariff that still exists, by the tariff id and the zone
        // id together.
        Tariff statementTariff = tariff != NONE ? Tariff.getTariff(tariff) : null;
        statement.setTariff(statementTariff);
        statement.setTariffZone(statementTariff != null && zone != NONE
                ? TariffZone.getTariffZone(tariff, zone) : null);
        statement.setOrder(order);
        statement.setDistance(distance);
        statement.setPaidDistance(paidDistance);
        statement.setTime(time);
        statement.setPaidTime(paidTime);
        statement.setPreviousDistance(previousDistance);
        statement.setPreviousPaidDistance(previousPaidDistance);
        statement.setPreviousTime(previousTime);
        statement.setPreviousPaidTime(previousPaidTime);
        statement.setStartTime(startTime);
        return statement;
    }
}
