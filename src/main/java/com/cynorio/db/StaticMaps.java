/*
 * Keeps a list of server endpoints, each a host, a port and a secure flag, in an ActiveAndroid
 * table. updateStaticMaps replaces the whole table only when it is given a non-empty array.
 * getStaticMaps reads the rows back and rewrites each host field into a full base URL.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;
import java.util.Locale;

@Table(name = "StaticMaps")
public class StaticMaps extends Model{

    @Column(name = "port")
    public int port;

    @Column(name = "host")
    public String host;

    @Column(name = "isSecure")
    public boolean isSecure;

    public StaticMaps() {}

    public StaticMaps(int port, String host, boolean isSecure) {
        this.port = port;
        this.host = host;
        this.isSecure = isSecure;
    }

    public static List<StaticMaps> getStaticMaps(){

        List<StaticMaps> staticMaps = new Select().from(StaticMaps.class).execute();

        for (StaticMaps maps : staticMaps) {

            if (maps.isSecure) {
                // The URL goes into host on the loaded objects only, so saving one of them
                // afterwards would store the URL as its host. Locale.US keeps the port in ASCII
                // digits.
                maps.host = String.format(Locale.US, "https://%s:%d/v1/driver/", maps.host, maps.port);
            } else {
                maps.host = String.format(Locale.US, "http://%s:%d/v1/driver/", maps.host, maps.port);

            }
        }

        return staticMaps;

    }

    private static void deleteOld() {
        new Delete().from(StaticMaps.class).execute();
        notifyChanged(StaticMaps.class);
    }

    public static void updateStaticMaps(com.cynorio.json.StaticMaps[] maps) {

        // A null or empty array leaves the stored endpoints in place, so this method never empties
        // the table.
        if (maps != null && maps.length > 0) {
            deleteOld();
            for (com.cynorio.json.StaticMaps map : maps) {
                new StaticMaps(map.port, map.host, map.isSecure).save();
            }
        }

    }

    @Override
    public String toString() {
        return "StaticMaps{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
