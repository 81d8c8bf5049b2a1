package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.service.BluetoothLeService;

import unnamed.OrderCallback;
import unnamed.ProxyTarget;

/**
 * Reads one Device Information string; the answer, a failed read or the read timeout (2540)
 * reaches the callback once.
 */
@ProxyTarget(target = ReadOrderRequest.class)
public class ReadOrderRequest extends OrderRequest {
    public ReadOrderRequest() {
        super(2540);
    }

    public void read(String uuid, OrderCallback callback) {
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        BluetoothGattCharacteristic ch = service == null ? null : service.getDeviceInfoCharacteristic(uuid);
        begin(ch, null, callback);
        if (ch == null || !service.readCharacteristic(ch)) {
            onWriteFailed(service == null ? null : service.getDevice(), ch);
        }
    }
}
