package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.service.BluetoothLeService;

import unnamed.OrderCallback;
import unnamed.ProxyTarget;

/**
 * Writes one command and hands its reply to its callback; a reply that spans several
 * notifications reaches the same callback. No reply within the send timeout (2529) or a failed
 * write ends the command.
 */
@ProxyTarget(target = SendOrderRequest.class)
public class SendOrderRequest extends OrderRequest {
    public SendOrderRequest() {
        super(2529);
    }

    public void write(String uuid, byte[] data, OrderCallback callback) {
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        BluetoothGattCharacteristic ch = service == null ? null : service.getOcleanCharacteristic(uuid);
        begin(ch, data, callback);
        if (ch == null || !service.writeCharacteristic(ch, data)) {
            onWriteFailed(service == null ? null : service.getDevice(), ch);
        }
    }
}
