/*
 * Copies Wi-Fi ScanResult entries into three index-aligned arrays (uppercased BSSID, SSID, level)
 * and passes them with the request's native handle to WifiScanRequest.signal. It does nothing if
 * the request is already cancelled. Any list element that is not a ScanResult throws
 * ClassCastException.
 */
package ru.yandex;

import android.net.wifi.ScanResult;

import java.util.List;

import ru.yandex.core.WifiScanRequest;

public class WifiScanTask implements Runnable {
	final WifiScanRequest request;
	final List results;
	
	public WifiScanTask(WifiScanRequest request, List results) {
		this.request = request;
		this.results = results;
	}
	
	@Override
	public void run() {
		if (this.request.cancelled) {
			return;
		}
		
		final List results = this.results;
		// A null list counts as empty, so signal still runs, with zero-length arrays.
		final int length = results != null ? results.size() : 0;
		final String[] bssids = new String[length];
		final String[] ssids = new String[length];
		final int[] levels = new int[length];
		
		if (length > 0) {
			int i = 0;
			for (Object next : results) {
				ScanResult item = (ScanResult) next;
				bssids[i] = item.BSSID.toUpperCase();
				ssids[i] = item.SSID;
				levels[i] = item.level;
				i++;
			}
		}
		
		WifiScanRequest.signal(this.request.nativeHandle, bssids, ssids, levels);
	}
}
