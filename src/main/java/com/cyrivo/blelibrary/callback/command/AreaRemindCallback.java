/*
 * Turns the device's reply to the 020D command into a single onResponse call for subclasses. A
 * matching reply with an OK status succeeds, and any other reply fails with a
 * BleResponseException. A send timeout or a send failure also ends in a failed onResponse.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class AreaRemindCallback<T extends BluetoothLeDevice> implements OrderCallback {

    @Override
    public void onCommandResult(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart, byte[] result) {
        // The six-byte minimum covers the two-character status read at offset 4, so null or
        // shorter replies go straight to the data-exception failure.
        if (result != null && result.length >= 6) {
            String command = ByteUtils.toHexString(result, 2);
            String state = ByteUtils.toIso88591String(result, 4, 2);
            // A reply with any other command code falls through to the generic failure below
            // rather than the status-specific one.
            if (TextUtils.equals(command, "020D")){
                // The status check ignores case, so "ok" counts the same as "OK".
                if (TextUtils.equals(state.toUpperCase(), "OK")){
                    onResponse((T) btDevice, true, null);
                } else {
                    onResponse((T) btDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // Returning here keeps a matched reply from also reaching the fallback, so each
                // call yields exactly one onResponse.
                return;
            }
        }

        onResponse((T) btDevice, false, new BleResponseException("The device returned a data exception"));
    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart) {
        onResponse((T) btDevice, false, new BleResponseException("Send command timeout"));
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart) {
        onResponse((T) btDevice, false, new BleResponseException("Send command failed"));
    }

    public abstract void onResponse(T device, boolean success, BleException exception);

}
