package com.cynorio.taximeter;

/**
 * How a tariff's algorithm turns covered distance and elapsed time into the paid distance and
 * paid time of the current statement. Distances are in metres, times in seconds, speeds in km/h.
 */
public interface TaximeterCalcStrategy {

    /**
     * Called with the metres covered at the given speed in km/h.
     */
    void addDistance(Taximeter taximeter, Statement statement, double distance, double velocity);

    /**
     * Called with the seconds elapsed at the given speed in km/h.
     */
    void addTime(Taximeter taximeter, Statement statement, double time, double velocity);
}
