/*
 * Reports the outcome of the 020F command through one onResponse call. Success needs a reply of at
 * least four bytes with that code and an OK status at offset 2. Other replies, timeouts and send
 * failures all report failure with a BleResponseException.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class ClearHeadDataCallback<T extends BluetoothLeDevice> implements OrderCallback {

    @Override
    public void onCommandResult(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart, byte[] result) {
        // Null or shorter replies cannot hold both the command code and the status, so they go to
        // the data-exception failure.
        if (result != null && result.length >= 4) {
            String command = ByteUtils.toHexString(result, 2);
            String state = ByteUtils.toIso88591String(result, 2, 2);
            // A reply for any other command code is reported as bad data, not as a status failure.
            if (TextUtils.equals(command, "020F")){
                // The status is upper-cased first, so the match ignores case.
                if (TextUtils.equals(state.toUpperCase(), "OK")){
                    onResponse((T) btDevice, true, null);
                } else {
                    onResponse((T) btDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // Returning here keeps the count of onResponse calls per reply at exactly one.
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
