/*
 * Treats any reply of two or more bytes as success, logging its trailing two bytes as text, with
 * no command-code or status check. A null or shorter reply, a timeout or a send failure calls
 * onResponse with isSucc false and a BleResponseException.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;
import com.cyrivo.blelibrary.utils.L;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class TestCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (data == null || data.length < 2) {
            onResponse((T) bluetoothLeDevice, false , new BleResponseException("The device returned a data exception"));
            return;
        }


        // Offset data.length - 2 with length 2 picks the last two bytes, e.g. indices 3 and 4 of a
        // five-byte reply.
        String cmd = ByteUtils.toIso88591String(data, data.length - 2, 2);
        L.e("TestCallback", cmd);
        // Success does not depend on cmd, so a reply ending in any two bytes still succeeds.
        onResponse((T) bluetoothLeDevice, true , null);


    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, new BleResponseException("Send command timeout"));
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, new BleResponseException("Send command failed"));
    }
    public abstract void onResponse(T bluetoothLeDevice,  boolean isSucc, BleException exception);
}
