package com.cynorio.json;

/**
 * State of one driver, read by hand from a [callSign, state] pair; state 1 means ready.
 */
public class DriverState {
    /**
     * Both default to 0, which is not the ready state.
     */
    public int callSign;
    public int state;
}
