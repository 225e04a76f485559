/*
 * Keeps the list of map tile servers from the server in a table. updateOsmTilesList replaces the
 * whole list, and getTileUrls turns the stored hosts into base URL strings. The table is cleared
 * only when a non-empty list arrives.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "OsmTiles")
public class OsmTiles extends Model {
    @Column(name = "port")
    public int port;

    @Column(name = "host")
    public String host;

    @Column(name = "isSecure")
    public boolean isSecure;

    public OsmTiles(int port, String host, boolean isSecure) {
        this.port = port;
        this.host = host;
        this.isSecure = isSecure;
    }

    public OsmTiles() {
    }

    public static List<OsmTiles> getOsmTiles() {
        return new Select().from(OsmTiles.class).execute();
    }

    /**
     * Clears every row and sends one change notification.
     */
    private static void deleteOld() {
        new Delete().from(OsmTiles.class).execute();
        notifyChanged(OsmTiles.class);
    }

    /**
     * Очищает таблицу с OsmTiles и заполняет данными, полученными от сервера
     * @param osmTiles полученный список osmTiles от сервера
     */
    public static void updateOsmTilesList(com.cynorio.json.osrm.OsmTiles[] osmTiles) {
        // A null or empty server list leaves the stored tiles untouched; only a non-empty list
        // clears the table and fills it again.
        if(osmTiles != null && osmTiles.length > 0) {
            deleteOld();
            for(com.cynorio.json.osrm.OsmTiles tile: osmTiles) {
                (new OsmTiles(tile.port, tile.host, tile.isSecure)).save();
            }
        }
    }

    /**
     * Получает список серверов для получения плиток в виде строки
     * @return массив со строками вида http://<hostname>/
     */
    public static String[] getTileUrls() {
        // Builds each entry from host alone, always with http and a trailing slash, so port and
        // isSecure are not used here. An empty table gives an empty array.
        List<OsmTiles> list = OsmTiles.getOsmTiles();
        String[] result = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            result[i] = String.format("http://%1$s/", list.get(i).host);
        }
        return result;
    }

    @Override
    public String toString() {
        return "OsmTiles{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
