/*
 * Handles the reply whose code from ByteUtils.toHexString(data, 2) is "0215"; its last two bytes,
 * read as text, decide the result, and "OK" in any letter case means success. A null reply, one of
 * two bytes or fewer, or one with another code gives isSucc false and a BleResponseException. So
 * do a timeout and a send failure.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class TotalPointCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean isSuccess = false;
        if (data!=null && data.length >2) {
            String cmd = ByteUtils.toHexString(data, 2);
            if (TextUtils.equals(cmd,"0215")) {
                // Unlike the fixed offsets in the other callbacks, the status comes from the end,
                // e.g. indices 3 and 4 of a five-byte reply.
                String value = ByteUtils.toIso88591String(data, data.length - 2, 2);
                if (TextUtils.equals(value.toUpperCase(),"OK")){
                    onResponse((T) bluetoothLeDevice, true,null);
                }else {
                    onResponse((T) bluetoothLeDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // Returning here keeps a "0215" reply from also triggering the data-exception call
                // below.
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

    public abstract void onResponse(T bluetoothLeDevice,  boolean isSucc, BleException exception);
}
