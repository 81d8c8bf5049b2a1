/*
 * Reports the outcome of the time-calibration command through one onResponse call. Replies
 * carrying either 0201 or 020E are accepted, and the status is read from the reply's last two
 * bytes, so the reply length may vary. A send timeout or a send failure also reports failure,
 * through the same hook.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class CalibrationTimeCallback<T extends BluetoothLeDevice> implements OrderCallback {

    @Override
    public void onCommandResult(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart, byte[] result) {
        // Four bytes is the minimum that keeps the trailing status clear of the two-byte command
        // code; null or shorter replies fail as a data exception.
        if (result != null && result.length >= 4) {
            String command = ByteUtils.toHexString(result, 2);
            // The status is read from the end; for example, a 10-byte reply reads bytes 8 and 9,
            // whatever lies between.
            String state = ByteUtils.toIso88591String(result, result.length - 2, 2);
            // Both command codes share one handling path; any other code falls through to the
            // generic failure.
            if (TextUtils.equals(command, "0201") || TextUtils.equals(command, "020E")) {
                // The status check is case-insensitive; any other status reports a calibration
                // failure.
                if (TextUtils.equals(state.toUpperCase(), "OK")) {
                    onResponse((T) btDevice, true, null);
                } else {
                    onResponse((T) btDevice, false, new BleResponseException("The device calibration time failed"));
                }
                // The return keeps a matched reply from also hitting the fallback, so each call
                // makes exactly one onResponse.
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
