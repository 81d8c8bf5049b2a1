/*
 * Hands any non-empty reply to onResponse as text from ByteUtils.toIso88591String, with no
 * command-code check. A null or empty reply, a timeout or a send failure gives isSucc false, an
 * empty string and a BleResponseException.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class ReadDeviceInfoCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean isSuccess = false;
        // Any reply of one or more bytes counts as success, whatever its contents.
        if (data!=null && data.length > 0) {
            String res = ByteUtils.toIso88591String(data);
            onResponse((T) bluetoothLeDevice, true, res, null);
            return;
        }
        onResponse((T) bluetoothLeDevice, isSuccess, "", new BleResponseException("The device returned a data exception"));

    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, "", new BleResponseException("Send command timeout"));
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, "", new BleResponseException("Send command failed"));
    }

    /**
     * sn holds the decoded reply on success and "" on every failure; exception is null only on
     * success.
     */
    public abstract void onResponse(T bluetoothLeDevice,  boolean isSucc, String sn, BleException exception);
}
