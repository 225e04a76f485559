/*
 * Stores web app entries (id, name, URL, type) in the WebApps table, with the Type enum kept in
 * its own column and resolvable from a numeric id. Callers get an unexecuted query filtered by
 * type, or clear the table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.HashMap;
import java.util.Map;

@Table(name = "WebApps")
public class WebApp extends Model {
    public enum Type {
        MAIN_MENU(0),
        MAIN_TAB(1),
        ORDER_MENU(2),
        ORDER_TAB(3),
        DRIVER_TAB(4);

        /**
         * Filled once in the static block from values(), mapping each id to its constant: get(2)
         * yields ORDER_MENU, and an unknown id such as 9 yields null.
         */
        private static final Map<Integer, Type> lookup = new HashMap<>();

        static {
            for (Type t : Type.values()) {
                lookup.put(t.id, t);
            }
        }

        private int id;

        Type(int id) {
            this.id = id;
        }

        public static Type get(int id) {
            return lookup.get(id);
        }
    }

    @Column(name = "WebAppId") public int webAppId;
    @Column(name = "Name") public String name;
    @Column(name = "Url") public String url;
    @Column(name = "Type") public Type type;

    @SuppressWarnings("unused")
    public WebApp() { /* nop */ }

    public WebApp(int webAppId, String name, String url, Type type) {
        this.webAppId = webAppId;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    /**
     * Returns the From without running it, so the caller can add ordering or call execute or
     * executeSingle itself.
     */
    public static From getByTypeQuery(Type type) {
        return new Select().from(WebApp.class).where("Type = ?", type);
    }

    public static void deleteAll() {
        new Delete().from(WebApp.class).execute();
    }
}
