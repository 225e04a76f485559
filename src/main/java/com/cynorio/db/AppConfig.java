/*
 * Keeps the app configuration received as JSON in the AppConfig table. updateConfig replaces the
 * stored configuration: it deletes every row and then saves a new one copied from the JSON object.
 * getAppConfig reads the stored row back, or returns null when none has been saved yet.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * App config model object.
 */
@Table(name = "AppConfig")
public class AppConfig extends Model {

    @Column(name = "port")
    public int port;

    @Column(name = "update_required")
    public boolean requireUpdate;

    @Column(name = "release_notes")
    public String releaseNotes;

    @Column(name = "web_server")
    public String webServer;

    @Column(name = "web_server_backup")
    public String webServerBackup;

    @Column(name = "server")
    public String server;

    @Column(name = "server_backup")
    public String serverBackup;

    @Column(name = "app_url")
    public String appUrl;

    /**
     * The unique constraint with REPLACE means saving a second row with the same appVersion
     * overwrites the stored one instead of failing.
     */
    @Column(name = "app_version", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int appVersion;

    public AppConfig() {
        super();
    }

    /**
     * The parameter is the JSON type of the same simple name, so it is written out with its full
     * package name.
     */
    public AppConfig(com.cynorio.json.AppConfig config) {
        this.port = config.port;
        this.requireUpdate = config.requireUpdate;
        this.releaseNotes = config.releaseNotes;
        this.webServer = config.webServer;
        this.server = config.server;
        this.serverBackup = config.serverBackup;
        this.appUrl = config.appUrl;
        this.appVersion = config.appVersion;
        this.webServerBackup = config.webServerBackup;
    }

    public static AppConfig getAppConfig() {
        // executeSingle yields the first matching row, or null when the table is empty.
        return new Select().from(AppConfig.class).executeSingle();
    }

    private static void deleteOld() {
        new Delete().from(AppConfig.class).execute();
        // Called right after the delete so that observers of AppConfig see the emptied table.
        Model.notifyChanged(AppConfig.class);
    }

    public static void updateConfig(com.cynorio.json.AppConfig config) {
        // Deleting first keeps at most one configuration row, even when the new appVersion differs
        // from the stored one.
        deleteOld();
        new AppConfig(config).save();
    }

    @Override
    public String toString() {
        return "AppConfig{" +
                "port=" + port +
                ", requireUpdate=" + requireUpdate +
                ", releaseNotes='" + releaseNotes + '\'' +
                ", webServer='" + webServer + '\'' +
                ", server='" + server + '\'' +
                ", serverBackup='" + serverBackup + '\'' +
                ", appUrl='" + appUrl + '\'' +
                ", appVersion=" + appVersion +
                ", webServerBackup='" + webServerBackup + '\'' +
                '}';
    }
}
