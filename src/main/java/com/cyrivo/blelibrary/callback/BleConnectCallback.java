/*
 * Reports connection events for a device T; only the state change is abstract, and the three
 * failure hooks default to no-ops.
 */
package com.cyrivo.blelibrary.callback;

public abstract class BleConnectCallback<T> {

    public void onConnectTimeOut(T device){}
    public void onConnectException(T device, int error){ }
    public void onAuthenticationFailed(T device){ }

    /**
     * 蓝牙连接状态发生改变
     */
    public abstract void onConnectionChanged(T device);
}
