package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.service.BluetoothLeService;

import unnamed.MainThreadExecutor;
import unnamed.MessageDispatcher;
import unnamed.MessageHandler;
import unnamed.OrderCallback;
import unnamed.ProxyTarget;

/**
 * Reads one Device Information string; the answer, a failed read or the read timeout (2540)
 * reaches the callback once.
 */
@ProxyTarget(target = ReadOrderRequest.class)
public class ReadOrderRequest implements MessageHandler {
    private OrderCallback callback;
    private BluetoothGattCharacteristic characteristic;

    public ReadOrderRequest() {
        MessageDispatcher.getInstance().addListener(this);
    }

    public void read(String uuid, OrderCallback callback) {
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        BluetoothGattCharacteristic ch = service == null ? null : service.getDeviceInfoCharacteristic(uuid);
        this.callback = callback;
        this.characteristic = ch;
        if (ch == null || !service.readCharacteristic(ch)) {
            onWriteFailed(service == null ? null : service.getDevice(), ch);
        }
    }

    public void onResponse(final BluetoothLeDevice device, final BluetoothGattCharacteristic ch, final byte[] value) {
        final OrderCallback cb = callback;
        callback = null;
        if (cb == null) return;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                cb.onCommandResult(device, ch, value);
            }
        });
    }

    public void onWriteFailed(final BluetoothLeDevice device, final BluetoothGattCharacteristic ch) {
        final OrderCallback cb = callback;
        callback = null;
        if (cb == null) return;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                cb.onCommandFailed(device, ch);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 2540 || msg.obj != characteristic || callback == null) return;
        final OrderCallback cb = callback;
        callback = null;
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        final BluetoothLeDevice device = service == null ? null : service.getDevice();
        final BluetoothGattCharacteristic ch = characteristic;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                cb.onCommandTimeout(device, ch);
            }
        });
    }
}
