package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import java.util.Arrays;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.service.BluetoothLeService;

import unnamed.MainThreadExecutor;
import unnamed.MessageDispatcher;
import unnamed.MessageHandler;
import unnamed.OrderCallback;

/**
 * One GATT operation at a time and its callback, answered on the main thread: the device's reply,
 * a failed operation, or the service's timeout message for the pending characteristic. A
 * command's reply begins with the command's first bytes (two at most); the callback gets that
 * reply only (every packet of it, where it spans several) and is done when the reply is complete.
 */
abstract class OrderRequest implements MessageHandler {
    private final int timeoutMessage;
    private volatile OrderCallback callback;
    private volatile BluetoothGattCharacteristic characteristic;
    /** The bytes a reply begins with, or null where any answer is the reply (a read). */
    private volatile byte[] command;
    private volatile boolean receiving;

    OrderRequest(int timeoutMessage) {
        this.timeoutMessage = timeoutMessage;
        MessageDispatcher.getInstance().addListener(this);
    }

    /**
     * Makes the callback the pending one, before the operation starts, so an answer that comes
     * while it runs still finds it.
     */
    void begin(BluetoothGattCharacteristic ch, byte[] data, OrderCallback callback) {
        this.callback = callback;
        this.characteristic = ch;
        this.command = data == null ? null : Arrays.copyOf(data, Math.min(2, data.length));
        this.receiving = false;
    }

    public void onResponse(final BluetoothLeDevice device, final BluetoothGattCharacteristic ch, final byte[] value) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                final OrderCallback cb = callback;
                if (cb == null || !receiving && !isReplyToCommand(value)) return;
                cb.onCommandResult(device, ch, value);
                // The callback may have sent the next command already.
                if (callback != cb) return;
                receiving = cb.isReceiving();
                if (!receiving) callback = null;
            }
        });
    }

    private boolean isReplyToCommand(byte[] value) {
        byte[] head = command;
        return head == null || value != null && value.length >= head.length
                && Arrays.equals(head, Arrays.copyOf(value, head.length));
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
