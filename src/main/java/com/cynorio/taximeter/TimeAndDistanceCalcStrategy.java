/*
 * Accrues both distance and time for statements that have a tariff. Distance always adds to the
 * total and adds to paid distance when paid, and every time tick adds to paid time without any
 * speed condition.
 */
package com.cynorio.taximeter;

public class TimeAndDistanceCalcStrategy implements TaximeterCalcStrategy {
    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double distance, double velocity) {
        if(!statement.isTariff())
            return;
        // When the statement signals a reset for this distance, paid time is set to the minutes
        // covered by the minimum price.
        if(statement.isResetTimeInMinPrice(distance))
            statement.paidTime = statement.getTimeInMinPrice();
        statement.distance += distance;
        if(statement.isPaidDistance())
            statement.paidDistance += distance;
    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double time, double velocity) {
        if(!statement.isTariff())
            return;
        statement.paidTime += time;
    }
}
