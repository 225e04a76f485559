/*
 * Keeps the list of routing hosts from the server in a table. refreshOsrmList replaces the whole
 * list, and getOsrmHosts returns the rows with host turned into a base URL. The table is cleared
 * only when a non-empty list arrives.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "OsrmHost")
public class OsrmHost extends Model {
    @Column(name = "port")
    public int port;

    @Column(name = "host")
    public String host;

    @Column(name = "isSecure")
    public boolean isSecure;

    public OsrmHost(int port, String host, boolean isSecure) {
        this.port = port;
        this.host = host;
        this.isSecure = isSecure;
    }

    public OsrmHost() {
    }

    /**
     * Rewrites host on each loaded object into a base URL, https when isSecure and http otherwise,
     * with a trailing slash and no port. The objects are not saved, so the table keeps bare host
     * names, but saving one afterwards would store the prefixed form.
     */
    public static List<OsrmHost> getOsrmHosts() {
        List<OsrmHost> result = new Select().from(OsrmHost.class).execute();

        for(OsrmHost host: result) {
            if(host.isSecure) {
                host.host = String.format("https://%s/", host.host);
            } else {
                host.host = String.format("http://%s/", host.host);
            }
        }
        return result;
    }

    /**
     * Clears every row and sends one change notification.
     */
    private static void deleteOld() {
        new Delete().from(OsrmHost.class).execute();
        notifyChanged(OsrmHost.class);
    }

    /**
     * Очищает таблицы c List<OsrmHost> и заполняет данными, полученными от сервера
     * @param osrmHosts полученный список osrmHost от сервера
     */
    public static void refreshOsrmList(com.cynorio.json.osrm.OsrmHost[] osrmHosts) {
        // A null or empty server list keeps the current hosts; only a non-empty list clears the
        // table and fills it again.
        if(osrmHosts != null && osrmHosts.length > 0) {
            deleteOld();
            for(com.cynorio.json.osrm.OsrmHost host: osrmHosts) {
                (new OsrmHost(host.port, host.host, host.isSecure)).save();
            }
        }
    }

    @Override
    public String toString() {
        return "OsrmHost{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
