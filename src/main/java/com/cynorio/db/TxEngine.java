/*
 * Persists a list of host/port pairs in the TxEngines table through ActiveAndroid.
 * refreshTxEngineList replaces every stored row with the entries of a received array, and
 * getTxEngineList reads them all back.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "TxEngines")
public class TxEngine extends Model {

    @Column(name = "port")
    public int port;

    @Column(name = "host")
    public String host;

    @SuppressWarnings("unused")
    public TxEngine() {
    }

    public TxEngine(int port, String host) {
        this.port = port;
        this.host = host;
    }

    public static List<TxEngine> getTxEngineList() {
        return new Select().from(TxEngine.class).execute();
    }

    private static void deleteOldTxEngines() {
        new Delete().from(TxEngine.class).execute();
        notifyChanged(TxEngine.class);
    }

    public static void refreshTxEngineList(com.cynorio.json.TxEngine[] txEngines) {
        // A null or empty array returns before anything is deleted, so the stored list is kept
        // rather than wiped.
        if (txEngines == null || txEngines.length <= 0) return;
        // Old rows are removed before the saves, so the table ends up holding only the array's
        // entries; a duplicate in the array is stored twice.
        deleteOldTxEngines();
        for (com.cynorio.json.TxEngine txEngine : txEngines) {
            new TxEngine(txEngine.port, txEngine.host).save();
        }
    }

    @Override
    public String toString() {
        return "TxEngine{" +
                "port=" + port +
                ", host='" + host + '\'' +
                '}';
    }
}
