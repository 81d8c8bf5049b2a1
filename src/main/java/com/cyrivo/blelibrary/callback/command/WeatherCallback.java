/*
 * Accepts the reply whose code from ByteUtils.toHexString(data, 2) is "0214" only when its text at
 * offset 3, length 2 is "OK" in any letter case. Any other reply gives onResponse isSucc false and
 * a BleResponseException, even a "0214" reply with another status. So do a timeout and a send
 * failure. The exception is null only on success.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class WeatherCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean isSuccess = false;
        if (data!=null && data.length >2) {
            String cmd = ByteUtils.toHexString(data, 2);
            if (TextUtils.equals(cmd,"0214")) {
                byte day = data[2];
                String value = ByteUtils.toIso88591String(data, 3, 2);
                // Unlike the other status checks, a non-OK status here has no separate message and
                // falls through to the generic data exception below.
                if (TextUtils.equals(value.toUpperCase(),"OK")){
                    onResponse((T) bluetoothLeDevice, true,null);
                    return;
                }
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
