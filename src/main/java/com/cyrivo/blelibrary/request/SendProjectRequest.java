/*
 * Keeps one sync at a time in packets, index and callback. synchroScheme stores them and writes
 * packet 0. onResponse moves index on with each matching acknowledgement. finish clears the
 * callback and the packets before it posts onComplete or onError on the main thread. A new
 * synchroScheme call replaces a sync in progress and does not report on the old one.
 */
package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.cyrivo.blelibrary.BleStatics;
import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.callback.command.SendProjectCallback;
import com.cyrivo.blelibrary.service.BluetoothLeService;

import java.util.Arrays;

import unnamed.ByteUtils;
import unnamed.MainThreadExecutor;
import unnamed.MessageDispatcher;
import unnamed.MessageHandler;
import unnamed.ProxyTarget;

/**
 * Sends a scheme packet by packet: each packet is written once the brush has acknowledged the one
 * before (02 08 index "OK"); the last acknowledgement completes it. Write events while no scheme
 * is being sent belong to other commands and are ignored.
 */
@ProxyTarget(target = SendProjectRequest.class)
public class SendProjectRequest<T extends BluetoothLeDevice> implements MessageHandler {
    private byte[][] packets;
    private int index;
    private SendProjectCallback callback;

    public SendProjectRequest() {
        MessageDispatcher.getInstance().addListener(this);
    }

    /** A packet the brush never acknowledged (the service's write timeout) ends the sync. */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2529 && packets != null && callback != null) finish(false);
    }

    public void synchroScheme(T device, byte[][] datas, SendProjectCallback callback) {
        this.packets = datas;
        this.index = 0;
        this.callback = callback;
        // A null or empty packet array reports onError at once, without writing anything.
        if (datas == null || datas.length == 0) {
            finish(false);
            return;
        }
        writeCurrent();
    }

    private void writeCurrent() {
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        BluetoothGattCharacteristic ch = service == null ? null
                : service.getOcleanCharacteristic(BleStatics.OCLEAN_WRITE_INFO_UUID.toString());
        // A missing characteristic or a rejected write ends the sync with onError.
        if (ch == null || !service.writeCharacteristic(ch, packets[index])) finish(false);
    }

    /**
     * A successful write decides nothing; only the brush's acknowledgement in onResponse moves to
     * the next packet.
     */
    public void onWriteSucceed(BluetoothLeDevice device, BluetoothGattCharacteristic ch, byte[] value) {
    }

    public void onWriteFailed(BluetoothLeDevice device, BluetoothGattCharacteristic ch) {
        if (packets != null && callback != null) finish(false);
    }

    public void onResponse(BluetoothLeDevice device, BluetoothGattCharacteristic ch, byte[] value) {
        // An acknowledgement needs five bytes: 02 08, the packet index and two status characters.
        if (packets == null || callback == null || value == null || value.length < 5) return;
        // Replies to other commands and to other packets are ignored; the index byte is read
        // unsigned, so index 200 matches byte 0xC8.
        if (!"0208".equals(ByteUtils.toHexString(value, 2)) || (value[2] & 0xFF) != index) return;
        // Bytes 3 and 4 are read as ISO-8859-1 text; "ok" in either case counts as accepted.
        String status = ByteUtils.toIso88591String(Arrays.copyOfRange(value, 3, 5));
        if (!"OK".equalsIgnoreCase(status)) {
            finish(false);
        } else if (++index >= packets.length) {
            finish(true);
        } else {
            writeCurrent();
        }
    }

    private void finish(final boolean ok) {
        final SendProjectCallback cb = callback;
        // Cleared before the post, so later responses and timeouts find no sync and do nothing,
        // and the result is reported once.
        callback = null;
        packets = null;
        if (cb == null) return;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (ok) cb.onComplete();
                else cb.onError();
            }
        });
    }
}
