/*
 * Turns each outcome of a command into one onResponse call. A reply succeeds only when
 * ByteUtils.toHexString(data, 2) gives "020C" and its status text reads OK. Every other reply, a
 * timeout or a send failure gives isSucc false with a BleResponseException.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class PreventSplashCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean isSuccess = false;
        // A null reply, or one shorter than four bytes, skips parsing and falls through to the
        // generic data-exception response below.
        if (data != null && data.length >= 4) {
            String cmd = ByteUtils.toHexString(data, 2);
            String value = ByteUtils.toIso88591String(data, 3, 2);
            if (TextUtils.equals(cmd,"020C")) {
                // Upper-casing first makes the match case-insensitive, so "ok" and "Ok" also
                // succeed.
                if (TextUtils.equals(value.toUpperCase(),"OK")){
                    onResponse((T) bluetoothLeDevice, true,null);
                }else {
                    onResponse((T) bluetoothLeDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // Returning here keeps a "020C" reply from also reaching the data-exception call,
                // so each reply gives exactly one onResponse.
                return;
            }
        }
        onResponse((T) bluetoothLeDevice, isSuccess, new BleResponseException("The device returned a data exception"));
    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, new BleResponseException("Send command timeout"));
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, new BleResponseException("Send command failed"));
    }

    /**
     * The device arrives cast to T without a runtime check; exception is null only on success.
     */
    public abstract void onResponse(T bluetoothLeDevice,  boolean isSucc, BleException exception);
}
