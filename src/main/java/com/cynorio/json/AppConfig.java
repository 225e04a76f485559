/*
 * Holds the application configuration that Gson fills from the JSON keys named in the annotations,
 * and carries it between Android components as a Parcelable. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so adding, removing or reordering a field
 * means changing both together, or every later field is misread. Arrays of nested config types are
 * rebuilt through their own CREATORs, and toString prints each array's elements.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cynorio.json.osrm.OsmTiles;
import com.cynorio.json.osrm.OsrmHost;

import java.util.Arrays;

public class AppConfig implements Parcelable {
    @SerializedName("port") public int port;
    @SerializedName("txengine") public TxEngine[] txEngines;
    /**
     * Sent through the Parcel as one byte, 1 for true and 0 for false, and read back as true for
     * any nonzero byte.
     */
    @SerializedName("update_required") public boolean requireUpdate;
    @SerializedName("osrm") public OsrmHost[] osrmHosts;
    @SerializedName("release_notes") public String releaseNotes;
    @SerializedName("web_server") public String webServer;
    @SerializedName("server") public String server;
    @SerializedName("server_backup") public String serverBackup;
    @SerializedName("staticmaps") public StaticMaps[] staticMaps;
    @SerializedName("app_url") public String appUrl;
    @SerializedName("web") public WebServer[] webServers;
    @SerializedName("osm_tiles") public OsmTiles[] osmTiles;
    @SerializedName("app_version") public int  appVersion;
    @SerializedName("web_server_backup") public String webServerBackup;

    /**
     * createTypedArray returns null where writeTypedArray was given a null array, so any array
     * field may be null after unparcelling.
     */
    public AppConfig(Parcel in) {
        port = in.readInt();
        txEngines = in.createTypedArray(TxEngine.CREATOR);
        requireUpdate = in.readByte() != 0;
        osrmHosts = in.createTypedArray(OsrmHost.CREATOR);
        releaseNotes = in.readString();
        webServer = in.readString();
        server = in.readString();
        serverBackup = in.readString();
        staticMaps = in.createTypedArray(StaticMaps.CREATOR);
        appUrl = in.readString();
        webServers = in.createTypedArray(WebServer.CREATOR);
        osmTiles = in.createTypedArray(OsmTiles.CREATOR);
        appVersion = in.readInt();
        webServerBackup = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild an AppConfig from a Parcel; newArray only allocates the
     * array and leaves every entry null.
     */
    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(port);
        dest.writeTypedArray(txEngines, flags);
        dest.writeByte((byte) (requireUpdate ? 1 : 0));
        dest.writeTypedArray(osrmHosts, flags);
        dest.writeString(releaseNotes);
        dest.writeString(webServer);
        dest.writeString(server);
        dest.writeString(serverBackup);
        dest.writeTypedArray(staticMaps, flags);
        dest.writeString(appUrl);
        dest.writeTypedArray(webServers, flags);
        dest.writeTypedArray(osmTiles, flags);
        dest.writeInt(appVersion);
        dest.writeString(webServerBackup);
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a null array and otherwise lists the elements using each
        // element's own toString.
        return "AppConfig{" +
                "port=" + port +
                ", txEngines=" + Arrays.toString(txEngines) +
                ", requireUpdate=" + requireUpdate +
                ", osrmHosts=" + Arrays.toString(osrmHosts) +
                ", releaseNotes='" + releaseNotes + '\'' +
                ", webServer='" + webServer + '\'' +
                ", server='" + server + '\'' +
                ", serverBackup='" + serverBackup + '\'' +
                ", staticMaps=" + Arrays.toString(staticMaps) +
                ", appUrl='" + appUrl + '\'' +
                ", webServers=" + Arrays.toString(webServers) +
                ", osmTiles=" + Arrays.toString(osmTiles) +
                ", appVersion=" + appVersion +
                ", webServerBackup='" + webServerBackup + '\'' +
                '}';
    }
}
