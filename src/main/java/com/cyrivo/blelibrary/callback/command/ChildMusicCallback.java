/*
 * Converts the reply to the 0210 command into one onResponse call for subclasses. The status is
 * taken from the last two bytes, so the reply length may vary. Matching replies with an OK status
 * succeed, and other replies fail with a BleResponseException, as do timeouts and send failures.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class ChildMusicCallback<T extends BluetoothLeDevice> implements OrderCallback {

    @Override
    public void onCommandResult(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart, byte[] result) {
        // The four-byte minimum keeps the trailing status separate from the command code; a null
        // or shorter reply fails as a data exception.
        if (result != null && result.length >= 4) {
            String command = ByteUtils.toHexString(result, 2);
            // Reading from the end means a 6-byte reply checks bytes 4 and 5 and a 4-byte reply
            // checks bytes 2 and 3.
            String state = ByteUtils.toIso88591String(result, result.length - 2, 2);
            if (TextUtils.equals(command, "0210")){
                // The check ignores case; any other status reports failure with a
                // BleResponseException.
                if (TextUtils.equals(state.toUpperCase(), "OK")){
                    onResponse((T) btDevice, true, null);
                } else {
                    onResponse((T) btDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // Return ensures each reply yields exactly one onResponse.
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
