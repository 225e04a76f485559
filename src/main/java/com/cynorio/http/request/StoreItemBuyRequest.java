/*
 * Asks the web server picked by index to buy a store item for the logged-in driver through a GET
 * whose query carries the item id, and parses the reply with Gson into a StoreItemBuy, returning
 * null when the client gives no body.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.cynorio.App;
import com.cynorio.json.StoreItemBuy;

import java.util.Locale;

public class StoreItemBuyRequest extends HttpRequest<StoreItemBuy> {
    /**
     * 2 * 1000 = 2000, the same value the store listing requests report.
     */
    private static final int CACHE_TIME = 2 * 1000;
    private final int index, itemId;

    public StoreItemBuyRequest(App app, int index, int itemId) {
        super(app);
        this.index = index;
        this.itemId = itemId;
    }

    @Override
    public String getUrl() {
        final String login = app.getPreferences().getLogin();
        return String.format(Locale.ENGLISH,"%s/api/v1/drivers/%s/store/item/buy/?format=json&item_id=%s",
                getWebServer(index),
                login,
                itemId);
    }

    @Override
    public StoreItemBuy request() throws Exception {
        final String result = client.get(getUrl());
        if (result == null) {
            return null;
        }
        return new Gson().fromJson(result, StoreItemBuy.class);
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
