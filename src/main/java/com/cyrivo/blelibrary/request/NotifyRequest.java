/*
 * Keeps one NotifyCallback per device, keyed by its BLE address, and forwards each changed value
 * it hears for a registered device to that callback on the main thread. Registering again for the
 * same address replaces the earlier callback, and a null device is ignored.
 */
package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeDevice;

import java.util.HashMap;
import java.util.Map;

import unnamed.DataListener;
import unnamed.MainThreadExecutor;
import unnamed.NotifyCallback;
import unnamed.ProxyTarget;

/**
 * Hands the battery notifications of a device to the callback registered for it.
 */
@ProxyTarget(target = NotifyRequest.class)
public class NotifyRequest<T extends BluetoothLeDevice> implements DataListener {
    private final Map<String, NotifyCallback<T>> callbacks = new HashMap<>();

    public void notify(T device, NotifyCallback<T> callback) {
        if (device != null) callbacks.put(device.getBleAddress(), callback);
    }

    public void unNotify(T device) {
        if (device != null) callbacks.remove(device.getBleAddress());
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onChanged(final BluetoothLeDevice device, final byte[] value, BluetoothGattCharacteristic characteristic) {
        // The callback is looked up on the calling thread, so one removed after this point still
        // gets the value already posted.
        final NotifyCallback<T> callback = device == null ? null : callbacks.get(device.getBleAddress());
        if (callback == null) return;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // This cast is unchecked: the device arrives as a BluetoothLeDevice and is taken
                // to be the T it was registered as.
                callback.onChanged((T) device, value);
            }
        });
    }
}
