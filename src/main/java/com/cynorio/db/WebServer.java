/*
 * Keeps a list of web servers (host, port, secure flag) in the WebServers table.
 * updateWebServerList replaces all rows from a received array, and getWebServers loads them and
 * turns each host into a full URL.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;
import java.util.Locale;

@Table(name = "WebServers")
public class WebServer extends Model {
    @Column(name = "port")
    public int port;
    @Column(name = "host")
    public String host;
    @Column(name = "isSecure")
    public boolean isSecure;

    @SuppressWarnings("unused")
    public WebServer() {
    }

    public WebServer(int port, String host, boolean isSecure) {
        this.port = port;
        this.host = host;
        this.isSecure = isSecure;
    }

    private static List<WebServer> getServersFromDb() {
        return new Select().from(WebServer.class).execute();
    }

    public static List<WebServer> getWebServers() {
        List<WebServer> servers = getServersFromDb();
        for (WebServer server : servers) {
            if (server.isSecure) {
                // Locale.US keeps the port digits ASCII whatever the device locale.
                server.host = String.format(Locale.US, "https://%s:%d", server.host, server.port);
            } else {
                server.host = String.format(Locale.US, "http://%s:%d", server.host, server.port);
            }
        }
        return servers;
    }

    private static void deleteOld() {
        new Delete().from(WebServer.class).execute();
        notifyChanged(WebServer.class);
    }

    public static void updateWebServerList(com.cynorio.json.WebServer[] webServers) {
        // Null or empty input returns early and leaves the stored servers untouched.
        if (webServers == null || webServers.length <= 0) return;
        deleteOld();
        for (com.cynorio.json.WebServer webServer : webServers) {
            new WebServer(webServer.port, webServer.host, webServer.isSecure).save();
        }
    }

    @Override
    public String toString() {
        return "WebServer{" +
                "port=" + port +
                ", host='" + host + '\'' +
                ", isSecure=" + isSecure +
                '}';
    }
}
