/*
 * Gathers the phone's current GSM cell data and nearby Wi-Fi access points into a GeocodeResult.
 * The constructor subscribes to telephony events and parses the network operator string. The two
 * callbacks then keep the cell id, area code and signal strength up to date. getCellWifiInfo
 * copies those fields into a fresh result, adds the latest Wi-Fi scan results, and starts a new
 * Wi-Fi scan at most once every 30 seconds. The static lastScanTime is shared by all instances, so
 * that scan interval holds across them. stop unsubscribes from the telephony events.
 */
package ru.yandex;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public final class CellWifiCollector extends PhoneStateListener {
    /**
     * Time in milliseconds of the last requested Wi-Fi scan; zero forces a scan on the next
     * getCellWifiInfo call with Wi-Fi enabled.
     */
    public static volatile long lastScanTime = 0;
    private int lac;
    private int cid;
    private String mcc;
    private String mnc;
    private int signalStrength;
    /**
     * Becomes true on the first signal-strength callback and is reported as the result's found
     * flag.
     */
    private boolean hasSignal = false;
    private TelephonyManager telephonyManager;
    private WifiManager wifiManager;
    /**
     * Set only at the end of a constructor that threw nothing; while it is false getCellWifiInfo
     * returns null.
     */
    private volatile boolean ready = false;
    private final boolean useWifi;

    /**
     * Converts the stored ASU reading with dBm = 2 * asu - 113, so an ASU of 20 gives -73; passing
     * true returns the raw ASU instead.
     */
    public int getSignalDbm(boolean asu) {
        return asu ? this.signalStrength : this.signalStrength * 2 - 113;
    }

    public CellWifiCollector(Context context, boolean useWifi) {
        // Resetting the shared timestamp makes the first Wi-Fi read from a new collector trigger a
        // scan.
        lastScanTime = 0L;
        this.useWifi = useWifi;
        try {
            this.telephonyManager = ((TelephonyManager) context.getSystemService("phone"));
            // The mask 18 combines the cell-location and signal-strength events handled by the two
            // callbacks below.
            this.telephonyManager.listen(this, 18);
            String operator = this.telephonyManager.getNetworkOperator();
            // An operator string needs more than three characters to hold both codes; otherwise
            // the cell part is dropped and the listener is removed again.
            if (operator == null || operator.length() <= 3) {
                this.mnc = null;
                this.mcc = null;
                this.telephonyManager.listen(this, 0);
            } else {
                // The first three characters are the country code and the rest the network code,
                // so "25001" splits into "250" and "01".
                this.mcc = operator.substring(0, 3);
                this.mnc = operator.substring(3);
            }
            if (useWifi) {
                this.wifiManager = ((WifiManager) context.getSystemService("wifi"));
            }
            // Any exception above is swallowed and leaves ready false.
            ready = true;
        } catch (Exception e) {
        }
    }

    /**
     * Unsubscribes with an empty event mask and drops the manager reference.
     */
    public void stop() {
        this.telephonyManager.listen(this, 0);
        this.telephonyManager = null;
    }

    /**
     * Returns null when construction failed. Otherwise it returns a result with cell fields only
     * when both operator codes are known, and with Wi-Fi data whenever Wi-Fi is enabled.
     */
    public GeocodeResult getCellWifiInfo() {
        // Waits once for 300 ms before giving up, then checks the flag again.
        if (!ready) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
            if (!ready) {
                return null;
            }
        }
        GeocodeResult result = null;
        try {
            // The cell id, area code and signal come from the latest callbacks, so they may still
            // hold their defaults if no event has arrived yet.
            if (!(mcc == null || mnc == null)) {
                result = new GeocodeResult();
                result.priority = cid;
                result.kind = lac;
                result.region = mcc;
                result.city = mnc;
                result.precision = getSignalDbm(false);
                result.found = hasSignal;
            }
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    List<ScanResult> list = wifiManager.getScanResults();
                    // With Wi-Fi enabled a result is created even when the cell data is missing,
                    // so a non-null result may carry no cell fields.
                    if (result == null) {
                        result = new GeocodeResult();
                    }
                    if (list != null && list.size() > 0) {
                        StringBuilder wifiBuffer = new StringBuilder(200);
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            ScanResult res = list.get(i);
                            // Each BSSID is upper-cased with its colons removed and followed by
                            // ":level". An entry "aa:bb:cc:dd:ee:ff" at -60 becomes
                            // "AABBCCDDEEFF:-60", and entries are joined with commas.
                            for (char c : res.BSSID.toUpperCase().toCharArray()) {
                                if (c != ':') {
                                    wifiBuffer.append(c);
                                }
                            }
                            wifiBuffer.append(':');
                            wifiBuffer.append(res.level);
                            if (i < size - 1) {
                                wifiBuffer.append(',');
                            }
                        }
                        result.name = wifiBuffer.toString();
                    }
                    long currentTime = System.currentTimeMillis();
                    // A stored time in the future means the clock went back; the timestamp is
                    // reset without scanning, so the next scan waits another 30 seconds.
                    if (lastScanTime > currentTime) {
                        lastScanTime = currentTime;
                    } else if (currentTime - lastScanTime > 30000) {
                        lastScanTime = currentTime;
                        try {
                            // The scan results read above come from an earlier scan, and this
                            // scan's results only show up on later calls.
                            wifiManager.startScan();
                        } catch (Throwable e) {
                            try {
                                Thread.sleep(300);
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        // Any Throwable above is ignored, so a partly filled result may be returned.
        return result;
    }

    /**
     * Only GSM locations update the area code and cell id; other location types keep the previous
     * values.
     */
    public void onCellLocationChanged(CellLocation location) {
        if (location != null && (location instanceof GsmCellLocation)) {
            GsmCellLocation l = (GsmCellLocation) location;
            lac = l.getLac();
            cid = l.getCid();
        }
    }

    /**
     * Stores the signal as an ASU value, which getSignalDbm converts.
     */
    public void onSignalStrengthChanged(int asu) {
        hasSignal = true;
        signalStrength = asu;
    }
}
