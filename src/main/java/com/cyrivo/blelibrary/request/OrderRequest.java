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

/**
 * One GATT operation at a time and its callback, answered on the main thread: the device's reply,
 * a failed operation, or the service's timeout message for the pending characteristic.
 */
abstract class OrderRequest implements MessageHandler {
    private final int timeoutMessage;
    private final boolean singleReply;
    private OrderCallback callback;
    private BluetoothGattCharacteristic characteristic;

    OrderRequest(int timeoutMessage, boolean singleReply) {
        this.timeoutMessage = timeoutMessage;
        this.singleReply = singleReply;
        MessageDispatcher.getInstance().addListener(this);
    }

    /**
     * Makes the callback the pending one, before the operation starts, so an answer that comes
     * while it runs still finds it.
     */
    void begin(BluetoothGattCharacteristic ch, OrderCallback callback) {
        this.callback = callback;
        this.characteristic = ch;
    }

    public void onResponse(final BluetoothLeDevice device, final BluetoothGattCharacteristic ch, final byte[] value) {
        final OrderCallback cb = callback;
        if (singleReply) callback = null;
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
        if (msg.what != timeoutMessage || msg.obj != characteristic || callback == null) return;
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
