/*
 * Runs a BLE scan through the default adapter's scanner and stops it when the period ends, when
 * the scan fails or when stopScan is called, whichever comes first. startScan does nothing while a
 * scan runs or while Bluetooth is off. stopScan clears the callback before calling its onStop, so
 * results that arrive after the stop are dropped and onStop is called once per scan.
 */
package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.callback.BleScanCallback;
import com.cyrivo.blelibrary.utils.L;

import unnamed.ProxyTarget;

/**
 * One scan at a time for scanPeriod ms; each result reaches the callback wrapped as a
 * BluetoothLeDevice.
 */
@ProxyTarget(target = ScanRequest.class)
public class ScanRequest<T extends BluetoothLeDevice> {
    /**
     * The handler uses the main looper, so the timed stopScan runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanCallback<T> callback;
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public void onScanResult(int callbackType, ScanResult result) {
            // Each result makes a new BluetoothLeDevice, so a device seen twice arrives as two
            // separate objects.
            if (callback != null && result.getDevice() != null) {
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                callback.onLeScan((T) new BluetoothLeDevice(result.getDevice()), result.getRssi(), record);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            L.e("ScanRequest", "scan failed " + errorCode);
            stopScan();
        }
    };

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when there is no adapter or it is off; startScan then returns without any callback.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    public void startScan(BleScanCallback<T> callback, int periodMs) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null || scanning) return;
        this.callback = callback;
        // scanning is set before onStart and the scan start, so a nested startScan from onStart
        // returns early.
        scanning = true;
        if (callback != null) callback.onStart();
        // The stop timer is posted first; stopScan removes it, so an old timer cannot cut a later
        // scan short.
        handler.postDelayed(stopRunnable, periodMs);
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (!scanning) return;
        scanning = false;
        handler.removeCallbacks(stopRunnable);
        // The scanner is fetched again; if Bluetooth went off meanwhile there is none, and only
        // the flag and the callback are cleared.
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        BleScanCallback<T> cb = callback;
        callback = null;
        if (cb != null) cb.onStop();
    }

    public boolean isScanning() {
        return scanning;
    }
}
