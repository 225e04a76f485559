/*
 * Accumulates one segment of a ride under one tariff and an optional tariff zone, and prices it.
 * Distance is held in metres and elapsed and paid time in seconds. A calc strategy such as
 * DistanceOrManualTimeCalcStrategy writes distance and paid time straight into the fields, addTime
 * advances elapsed time, and getSum adds the distance price to the time price. The previous*
 * values are offsets already used before this statement: they shrink the min-price allowances and
 * set where tiered bands start. With no tariff, every price is 0.
 */
package com.cynorio.taximeter;

import com.cynorio.db.DistancePrice;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.TimePrice;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.TimeUtils;

public class Statement {

    /**
     * Total metres travelled in this statement, whether paid or not.
     */
    double distance;
    double previousDistance;
    /**
     * Metres that are charged; the strategy adds to it only after the distance or time allowance
     * of the min price is used up.
     */
    public double paidDistance;
    double previousPaidDistance;
    /**
     * Seconds counted as chargeable time, before the min-price allowance is subtracted in
     * getPaidTime.
     */
    public double paidTime;
    double previousPaidTime;
    long startTime;
    long endTime;
    double time;
    /**
     * A null tariff means the statement is not billed: price getters return 0, and the calc
     * strategy skips it.
     */
    Tariff tariff;
    TariffZone tariffZone;
    Order order;
    double previousTime;
    double idleTime;

    int overIdleSpeedCounter;

    public double getPreviousPaidDistance() {
        return previousPaidDistance;
    }

    public void setPreviousPaidDistance(double previousPaidDistance) {
        this.previousPaidDistance = previousPaidDistance;
    }

    public double getPreviousPaidTime() {
        return previousPaidTime;
    }

    public void setPreviousPaidTime(double previousPaidTime) {
        this.previousPaidTime = previousPaidTime;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public double getPreviousTime() {
        return previousTime;
    }

    public void setPreviousTime(double previousTime) {
        this.previousTime = previousTime;
    }

    public double getPreviousDistance() {
        return previousDistance;
    }

    public void setPreviousDistance(double previousDistance) {
        this.previousDistance = previousDistance;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getTime() {
        return (int) time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * A tariff zone's per-minute price takes priority over the tariff's price whenever a zone is
     * set.
     */
    public float getMinutePrice() {
        return isTariffZone() ? getTariffZone().pricePerMinute
                : isTariff() ? tariff.pricePerMinute : 0f;
    }

    /**
     * The min-price allowance is taken off first and the result never goes below zero. For
     * example, paidTime 400 s with a 5-minute allowance (300 s) and previousTime 0 gives 100.
     */
    public int getPaidTime() {
        double result = Math.max(paidTime - getTimeInMinPrice(), 0);
        if (result > time) {
            time = time + 0.1;
        }
        return (int) result;
    }

    public void setPaidTime(double paidTime) {
        this.paidTime = paidTime;
    }

    /**
     * With no distance bands this is a flat rate times paid kilometres. Otherwise the paid
     * distance is walked in 0.1 km steps starting at previousPaidDistance, and each step is priced
     * by the first band that covers it. A partial step counts in full: 250 m walks steps 0.0, 0.1
     * and 0.2, so at 20 per km it costs 3 × 2 = 6.
     */
    public double getDistancePrice() {
        if (!isTariff()) {
            return 0;
        }

        if (tariff.getDistancePrices().isEmpty()) {
            return getKilometerPrice() * DistanceUtils.mToKm(getPaidDistance());
        }

        double result = 0;

        double distanceFrom = DistanceUtils.mToKm(previousPaidDistance);
        double distanceTo = DistanceUtils.mToKm(previousPaidDistance) + DistanceUtils.mToKm(getPaidDistance());
        for (double current = distanceFrom; current < distanceTo; current += 0.1) {
            boolean hasPrice = false;
            for (DistancePrice price : tariff.getDistancePrices()) {
                TaximeterCalcMethod taximeterCalcMethod;
                // The calc method comes from the order's own override, then from its type's
                // default, and is ALWAYS_ENABLED when there is no order.
                if (order != null) {
                    if (order.taximeterCalcMethod != null) {
                        taximeterCalcMethod = order.taximeterCalcMethod;
                    } else {
                        taximeterCalcMethod = order.type.taximeterWithPrice;
                    }
                } else {
                    taximeterCalcMethod = TaximeterCalcMethod.ALWAYS_ENABLED;
                }
                if (price.fromKm <= current && price.toKm > current) {
                    // For time-only methods a matching band is skipped, so the step falls to a
                    // later band or to the flat kilometre price.
                    if (taximeterCalcMethod == TaximeterCalcMethod.ONLY_TIME_ENABLED ||
                            taximeterCalcMethod == TaximeterCalcMethod.ONLY_TIME_TRANSFERS_DISABLED) {
                        continue;
                    }
                    hasPrice = true;
                    // A zero fixedPrice means the band charges per kilometre. Otherwise the fixed
                    // price is charged once, on the step that begins within 0.1 km of the band
                    // start, and later steps in that band add nothing.
                    if (price.fixedPrice == 0) {
                        result += (0.1 * price.pricePerKm);
                    } else if (price.fromKm <= current && price.fromKm + 0.1 > current) {
                        result += price.fixedPrice;
                    }
                    break;
                }
            }

            // Distance that no band covers is charged at the zone or tariff kilometre price.
            if (!hasPrice) {
                result += (0.1 * getKilometerPrice());
            }
        }

        return result;
    }

    /**
     * This mirrors getDistancePrice in half-minute steps, starting at previousPaidTime after the
     * min-price allowance is removed. A fixedPrice band charges once at its first step, and
     * uncovered steps use getMinutePrice.
     */
    public double getTimePrice() {
        if (!isTariff()) {
            return 0;
        }

        if (tariff.getTimePrices().isEmpty()) {
            return getMinutePrice() * TimeUtils.secondsToMinutes(getPaidTime());
        }

        double result = 0;

        double timeFrom = TimeUtils.secondsToMinutes((int) previousPaidTime);
        double timeTo = TimeUtils.secondsToMinutes((int) previousPaidTime) + TimeUtils.secondsToMinutes(getPaidTime());

        for (double current = timeFrom; current < timeTo; current += 0.5) {
            boolean hasPrice = false;
            for (TimePrice price : tariff.getTimePrices()) {
                if (price.fromMinute <= current && price.toMinute > current) {
                    hasPrice = true;
                    if (price.fixedPrice == 0) {
                        result += (0.5 * price.pricePerMinute);
                    } else if (price.fromMinute <= current && price.fromMinute + 0.5 > current) {
                        result += price.fixedPrice;
                    }
                    break;
                }
            }

            if (!hasPrice) {
                result += (0.5 * getMinutePrice());
            }
        }

        return result;
    }

    /**
     * Under the TIME_OR_DISTANCE algorithm, a tariff that is not distance-based reports no paid
     * distance, so only time is billed.
     */
    public double getPaidDistance() {
        if (!isDistanceType() && isTimeOrDistanceAlgorithm()) {
            return 0;
        }
        return paidDistance;
    }

    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    public double getSum() {
        return getDistancePrice() + getTimePrice();
    }

    public double getZoneCharge() {
        return tariffZone != null ? tariffZone.charge : 0;
    }

    /**
     * This is false when there is no tariff, whatever the speed.
     */
    boolean isOverIdleSpeed(double speed) {
        return isTariff() && speed > tariff.idleSpeed;
    }

    boolean isTariff() {
        return tariff != null;
    }

    /**
     * Speeds below 5 count as standing still and return 0. Otherwise the result is the speed as a
     * fraction of the idle speed, so 15 against an idle speed of 10 gives 1.5.
     */
    double getPercentOfIdleSpeed(double speed) {
        double speedPercent = 0;
        if (speed < 5) {
            return 0;
        }
        if (isTariff()) {
            speedPercent = speed / tariff.idleSpeed;
        }
        return speedPercent;
    }

    public void addTime(double deltaTime) {
        time += deltaTime;

        if (!isTariff()) {
            return;
        }

        // Only in this case does elapsed time become paid time automatically; in other cases
        // paidTime is left to the calc strategy.
        if (!isDistanceType() && isTimeOrDistanceAlgorithm()) {
            paidTime += deltaTime;
        }
    }

    public boolean isDistanceType() {
        // 0.000111 is a marker price: the tariff is distance-based but the kilometre price is zero
        return (isTariff() && tariff.pricePerKm == 0.000111f)
                || getKilometerPrice() > 0;
    }

    private boolean isTimeOrDistanceAlgorithm() {
        return isTariff() && tariff.algorithm == Tariff.Algorithm.TIME_OR_DISTANCE;
    }

    /**
     * The marker price is checked first so that it is never charged. After that the zone price
     * overrides the tariff price.
     */
    public float getKilometerPrice() {
        if (isTariff() && tariff.pricePerKm == 0.000111f) {
            return 0;
        }
        if (isTariffZone()) {
            return getTariffZone().pricePerKm;
        }
        return isTariff() ? tariff.pricePerKm : 0;
    }

    public boolean isTariffZone() {
        return getTariffZone() != null;
    }

    public TariffZone getTariffZone() {
        return tariffZone;
    }

    public void setTariffZone(TariffZone tariffZone) {
        this.tariffZone = tariffZone;
    }

    /**
     * tariff must be non-null here. Distance becomes paid once it passes the remaining distance
     * allowance or, with the OR min-price operation, once paid time passes the time allowance. For
     * example, 2 km included with previousDistance 500 leaves 1500 m.
     */
    public boolean isPaidDistance() {
        return (tariff.isMinPriceOperationOr() && paidTime > getTimeInMinPrice())
                || (distance > getDistanceInMinPrice());
    }

    /**
     * Allowance seconds left after previousTime, never below zero. For example, 5 minutes (300 s)
     * with previousTime 120 leaves 180.
     */
    int getTimeInMinPrice() {
        if (isTariff()) {
            int timeInMinPrice = (int) (TimeUtils.minutesToSeconds(tariff.minPriceIncludesMinutes) - previousTime);
            if (timeInMinPrice > 0) {
                return timeInMinPrice;
            }
        }
        return 0;
    }

    double getDistanceInMinPrice() {
        if (isTariff()) {
            double distanceInMinPrice = DistanceUtils.kmToM(tariff.minPriceIncludesKms) - previousDistance;
            if (distanceInMinPrice > 0) {
                return distanceInMinPrice;
            }
        }
        return 0;
    }

    public void setPaidDistance(double paidDistance) {
        this.paidDistance = paidDistance;
    }

    /**
     * tariff must be non-null. This is true when, under the OR min-price operation, adding
     * addDistance crosses the distance allowance while the time allowance is still unused. For
     * example, an allowance of 1000 m with distance 950 and addDistance 100 crosses it.
     */
    public boolean isResetTimeInMinPrice(double addDistance) {
        return tariff.isMinPriceOperationOr()
                && distance < getDistanceInMinPrice()
                && distance + addDistance > getDistanceInMinPrice()
                && paidTime < getTimeInMinPrice();
    }

    /**
     * An endTime of zero or less means the statement has not ended, so the current time is
     * reported and durations grow live.
     */
    public long getEndTime() {
        return endTime <= 0 ? System.currentTimeMillis() : endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
