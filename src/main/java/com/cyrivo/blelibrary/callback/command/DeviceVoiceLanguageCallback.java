/*
 * Reports the outcome of the 0207 command through one onResponse call. Only a matching reply whose
 * last two bytes read OK, in any case, succeeds. A non-OK status, any other code or a short reply
 * all fail with the same data-exception message, and timeouts and send failures report their own.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.exception.BleException;
import com.cyrivo.blelibrary.exception.BleResponseException;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

public abstract class DeviceVoiceLanguageCallback<T extends BluetoothLeDevice> implements OrderCallback {

    @Override
    public void onCommandResult(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart, byte[] result) {
        // Three bytes is the minimum accepted; in a 3-byte reply the status starts at index 1, so
        // it shares a byte with the command code.
        if (result != null && result.length > 2) {
            String command = ByteUtils.toHexString(result, 2);
            if (TextUtils.equals(command, "0207")){
                // The status is read from the end of the reply, so a 12-byte reply checks bytes 10
                // and 11.
                String resultStr = ByteUtils.toIso88591String(result, result.length - 2, 2).toUpperCase();
                if (TextUtils.equals(resultStr, "OK")) {
                    onResponse((T) btDevice,true, null);
                    // Return keeps a success from also reaching the failure call below.
                    return;
                }
            }
        }
        // Every path that does not succeed ends here, so each reply gives exactly one onResponse.
        onResponse((T) btDevice,false, new BleResponseException("The device returned a data exception"));
    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart) {
        onResponse((T) btDevice,false, new BleResponseException("Send command timeout"));
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart) {
        onResponse((T) btDevice,false, new BleResponseException("Send command failed"));
    }

    public abstract void onResponse(T device, boolean success, BleException exception);

}
