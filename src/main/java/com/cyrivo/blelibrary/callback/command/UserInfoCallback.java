/*
 * Checks the reply whose code from ByteUtils.toHexString(data, 2) is "0211", reading status text
 * at offset 2, length 2; "OK" in any letter case means success. A null reply, one under four bytes
 * or one with another code gives onResponse isSucc false and a BleResponseException. So do a
 * timeout and a send failure.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class UserInfoCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean isSuccess = false;
        if (data!=null && data.length >= 4) {
            String cmd = ByteUtils.toHexString(data, 2);
            // The status text is read before the code is compared, so it is computed even for
            // replies whose code is not "0211".
            String value = ByteUtils.toIso88591String(data, 2, 2);
            if (TextUtils.equals(cmd,"0211")) {
                // A "0211" reply whose status is anything but OK fails with its own exception
                // rather than the generic data-exception one.
                if (TextUtils.equals(value.toUpperCase(),"OK")){
                    onResponse((T) bluetoothLeDevice, true,null);
                }else {
                    onResponse((T) bluetoothLeDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // Returning here ensures a "0211" reply produces exactly one onResponse call.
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
