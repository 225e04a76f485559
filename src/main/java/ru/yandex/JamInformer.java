/*
 * Holds one traffic informer point read from a jams response: its latitude, longitude and integer
 * value, plus a numeric code derived from its color attribute.
 */
package ru.yandex;

public final class JamInformer {

    public final double lat;
    public final double lon;
    public final int    value;
    public final int    colorCode;

    JamInformer(double lat, double lon, int value, String colorName) {
        this.lat = lat;
        this.lon = lon;
        this.value = value;
        // "red", "yellow" and "green" map to codes 1, 2 and 3; any other name, including null and
        // "false", gets 6.
        if("red".equals(colorName)) {
            this.colorCode = 1;
        } else if("yellow".equals(colorName)) {
            this.colorCode = 2;
        } else if("green".equals(colorName)) {
            this.colorCode = 3;
        } else if("false".equals(colorName)) {
            this.colorCode = 6;
        } else {
            this.colorCode = 6;
        }

    }
}
