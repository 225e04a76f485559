/*
 * Charges either distance or idle time according to speed, for statements with a tariff. Below
 * idle speed, distance is paid only at getPercentOfIdleSpeed of its length, and the remaining
 * share of the time counts as idle time. Idle time becomes paid only once the tariff's idleDelay
 * is passed.
 */
package com.cynorio.taximeter;

public class TimeOrDistanceCalcStrategy implements TaximeterCalcStrategy {
    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double distance, double velocity) {
        if(!statement.isTariff())
            return;
        if(statement.isResetTimeInMinPrice(distance))
            statement.paidTime = statement.getTimeInMinPrice();
        statement.distance += distance;
        if(statement.isPaidDistance()) {
            boolean overIdleSpeed = statement.isOverIdleSpeed(velocity);
            statement.paidDistance += !overIdleSpeed ? distance * statement.getPercentOfIdleSpeed(velocity) : distance;
        }
    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double time, double velocity) {
        if(!statement.isTariff())
            return;
        if(!statement.isDistanceType())
            return;
        // after 5 consecutive ticks above idle speed the idle time starts over
        if(statement.overIdleSpeedCounter >= 5)
            statement.idleTime = 0;
        if(statement.isOverIdleSpeed(velocity)) {
            statement.overIdleSpeedCounter ++;
            return;
        }
        statement.overIdleSpeedCounter = 0;
        // Example: a 1 s tick at a speed whose idle-speed percent is 0.4 adds 0.6 s of idle time.
        time *= 1 - statement.getPercentOfIdleSpeed(velocity);
        // On crossing idleDelay the idle time built up so far is paid once. Example: delay 60,
        // idle 58, tick 5 pays 58, then idle reaches 63 and the tick's 5 is paid too.
        if(statement.idleTime <= statement.tariff.idleDelay && statement.idleTime + time > statement.tariff.idleDelay)
            statement.paidTime += statement.idleTime;
        statement.idleTime += time;
        if(statement.idleTime > statement.tariff.idleDelay)
            statement.paidTime += time;
    }
}
