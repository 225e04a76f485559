/*
 * Turns a geocoder XML response into public fields through XmlHandler callbacks. An error element
 * sets errorCode and makes later character data land in text, while a coordinates element parses
 * latitude and longitude, projects them with CoordConversion and, if nlatitude and nlongitude
 * parse too, stores the projected distance between the two points. parse reports whether either
 * element was seen, and equals and hashCode compare results by region, city, priority, kind and
 * name.
 */
package ru.yandex;

import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class GeocodeResult extends XmlHandler {
    public String text;
    public String region;
    public String city;
    public String name;
    public float latitude;
    public float longitude;
    public long pointX;
    public long pointY;
    public int distance;
    public int priority;
    public int kind;
    public int errorCode;
    public int precision;
    public boolean found;
    private boolean readingText;
    private boolean parsed;

    public GeocodeResult() {
        this.readingText = false;
    }

    @Override
    public void endElement(String tag) {
    }

    @Override
    public void startElement(String tag, AttributeMap attributes) {
        if (tag.equals("error")) {
            this.errorCode = 1;
            // Never cleared once set, so each later characters call replaces text rather than
            // appending to it.
            this.readingText = true;
            this.parsed = true;
        } else if (tag.equals("coordinates")) {
            try {
                this.latitude = Float.parseFloat(attributes.getValue("latitude"));
                this.longitude = Float.parseFloat(attributes.getValue("longitude"));
                Point point = CoordConversion.toXY(new GeoPoint(this.latitude, this.longitude), null);
                this.pointX = (long) point.x;
                // The projected values are copied out before point is passed to the second
                // conversion, so pointX and pointY keep the first projection.
                this.pointY = (long) point.y;

                float nx;
                float ny;
                try {
                    nx = Float.parseFloat(attributes.getValue("nlatitude"));
                    ny = Float.parseFloat(attributes.getValue("nlongitude"));
                    CoordConversion.toXY(new GeoPoint(nx, ny), point);
                    long dx = this.pointX - (long) point.x;
                    long dy = this.pointY - (long) point.y;
                    // Euclidean distance in projected units; for example dx = 3 and dy = 4 give 5.
                    // The squares are computed in long, so they do not overflow int.
                    this.distance = (int) Math.sqrt(dx * dx + dy * dy);
                } catch (Exception e) {
                    this.distance = 0;
                }

                this.parsed = true;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void characters(char[] chars, int length) {
        if (this.readingText) {
            this.text = new String(chars, 0, length);
        }

    }

    public boolean isError() {
        return this.errorCode == 1;
    }

    public boolean parse(InputStream in) {
        try {
            // Reset so a reused instance does not report an earlier success; the other fields are
            // not cleared.
            this.parsed = false;
            InputStreamReader reader = new InputStreamReader(in);
            XmlParser.parse(this, reader);
        } catch (Throwable ignored) {
        }

        return this.parsed;

    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this.getClass() != o.getClass()) {
            return false;
        } else {
            GeocodeResult other = (GeocodeResult) o;
            // Fails when exactly one region is null, or when both are non-null and differ.
            if(this.region == null != (other.region == null) || this.region != null && !this.region.equals(other.region)) {
                return false;
            }
            if(this.city == null != (other.city == null) || this.city != null && !this.city.equals(other.city)) {
                return false;
            }
            if (this.priority != other.priority) {
                return false;
            } else if (this.kind != other.kind) {
                return false;
            } else {
                if (this.name == null && other.name != null) {
                    return false;
                }
                return this.name == null || this.name.equals(other.name);
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal results hash alike; priority 2 and
        // kind 3 give (53 * 17) + 3 = 904.
        return (this.priority + 51) * 17 + this.kind;
    }
}
