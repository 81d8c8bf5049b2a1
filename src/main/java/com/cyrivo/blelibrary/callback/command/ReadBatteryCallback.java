package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;

import unnamed.ByteUtils;
import unnamed.OrderCallback;

/**
 * Reports the battery level as a decimal string in the level argument. On failure that same argument
 * carries the error text, so check isSucc before reading it as a level.
 */
public abstract class ReadBatteryCallback<T extends BluetoothLeDevice> implements OrderCallback {


    @Override
    public void onCommandResult(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        boolean isSuccess = false;
        // Six bytes are the minimum because the level is read from index 5.
        if (data!=null  && data.length >= 6) {
            String cmd = ByteUtils.toHexString(data, 2);
            if (TextUtils.equals(cmd,"0303")) {

                // Only the byte at index 5 (the battery level) is reported; the other fields are parsed but unused
                ByteUtils.bytesToInt(data, 2, 3);
                ByteUtils.readRange(data, 3, 5);
                ByteUtils.bytesToInt(data, 3, 5);

                int power = ByteUtils.bytesToInt(data, 5, 6);
                // Bytes 6 and 7 are read only when present, and their values are discarded.
                if (data.length >= 8) {
                    ByteUtils.bytesToInt(data, 6, 7);
                    ByteUtils.bytesToInt(data, 7, 8);
                }

                onResponse((T) bluetoothLeDevice, true, String.valueOf(power));
                return;
            }
        }
        onResponse((T) bluetoothLeDevice, isSuccess, "The device returned a data exception");

    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, "Send command timeout");
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice bluetoothLeDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        onResponse((T) bluetoothLeDevice, false, "Send command failed");
    }

    public abstract void onResponse(T bluetoothLeDevice,  boolean isSucc, String level);
}
