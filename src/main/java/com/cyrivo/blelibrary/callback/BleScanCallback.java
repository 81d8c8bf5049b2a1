/*
 * Reports each scanned device with its RSSI and raw scan record; the start and stop hooks are
 * optional no-ops.
 */
package com.cyrivo.blelibrary.callback;

public abstract class BleScanCallback<T> {

    public void onStart(){}
    public void onStop(){}

    /**
     * 回调扫描到的设备
     */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

}
