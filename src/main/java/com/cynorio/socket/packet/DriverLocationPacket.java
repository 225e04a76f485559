package com.cynorio.socket.packet;

import android.location.Location;

import com.cynorio.App;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The driver's position, sent after a session opens and whenever the server asks for it (code
 * 0x13, which the server uses for the request too). Speed in km/h, bearing in degrees, accuracy in
 * metres. The packet is its own body.
 */
@Message
public class DriverLocationPacket extends ClientPacket<DriverLocationPacket> {

    @Index(0)
    public double lat;

    @Index(1)
    public double lng;

    @Index(2)
    public float speed;

    @Index(3)
    public float bearing;

    @Index(4)
    public float accuracy;

    /**
     * The fix is copied when the packet is built.
     */
    public DriverLocationPacket(App app, Location location) {
        // Only the fix's values are copied. For example, a speed of 10 m/s is sent as 36 km/h.
        lat = location.getLatitude();
        lng = location.getLongitude();
        // The factor 3.6 converts m/s to km/h, as the taximeter does.
        speed = location.getSpeed() * 3.6f;
        bearing = location.getBearing();
        accuracy = location.getAccuracy();
    }

    @Override
    public byte getCode() {
        return 0x13;
    }

    @Override
    public DriverLocationPacket getData() {
        return this;
    }
}
