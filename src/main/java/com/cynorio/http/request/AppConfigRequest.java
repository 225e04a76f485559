/*
 * Fetches the app configuration for the chosen company from one URL in a resource pool of config
 * servers. On a non-null result it writes the config and its server, map and tile lists into the
 * local database tables. It then hands the result to the base handler.
 */
package com.cynorio.http.request;

import com.activeandroid.util.Log;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.OsmTiles;
import com.cynorio.db.OsrmHost;
import com.cynorio.db.StaticMaps;
import com.cynorio.db.TxEngine;
import com.cynorio.db.WebServer;
import com.cynorio.json.AppConfig;
import com.cynorio.json.Company;

import java.util.Locale;

public class AppConfigRequest extends HttpRequest<AppConfig> {
    private final String[] urlsPool;
    private final int index;

    public AppConfigRequest(App app, int index) {
        super(app, AppConfig.class);

        // The index picks one template from this pool; getUrl fills in the company id.
        urlsPool = app.getResources().getStringArray(R.array.config_server_urls);
        this.index = index;
    }

    @Override
    public String getUrl() {
        Company company = app.getPreferences().getCompany();

        // With no company saved there is no URL to build, so null is returned.
        if (company == null) {
            return null;
        }

        // Locale.US keeps the formatted company id in ASCII digits.
        return String.format(Locale.US, this.urlsPool[index], company.id);
    }

    @Override
    public void onResponse(AppConfig result) {
        if (result != null) {
            Log.d("AppConfigUpdate", result.toString());

            com.cynorio.db.AppConfig.updateConfig(result);
            TxEngine.refreshTxEngineList(result.txEngines);
            OsrmHost.refreshOsrmList(result.osrmHosts);
            StaticMaps.updateStaticMaps(result.staticMaps);
            WebServer.updateWebServerList(result.webServers);
            OsmTiles.updateOsmTilesList(result.osmTiles);
        }

        // Reached for null results as well, after any database updates.
        super.onResponse(result);
    }
}
