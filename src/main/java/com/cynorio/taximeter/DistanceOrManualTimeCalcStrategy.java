/*
 * Calculation strategy that updates a statement only when it has a tariff. All distance is
 * recorded, but it counts as paid only while the taximeter is moving and the statement has used up
 * its min-price allowance. Elapsed seconds count as paid time only while the taximeter is idle.
 */
package com.cynorio.taximeter;

public class DistanceOrManualTimeCalcStrategy implements TaximeterCalcStrategy {

    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double distance, double overDistance) {
        if (!statement.isTariff()) return;

        statement.distance += distance;
        if (!taximeter.isIdle() && statement.isPaidDistance()) {
            statement.paidDistance += distance;
        }
    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double timeInSec, double time) {
        if (!statement.isTariff()) return;

        if (taximeter.isIdle()) {
            statement.paidTime += timeInSec;
        }
    }

}
