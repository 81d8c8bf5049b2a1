/*
 * Collects the device-information reply and hands subclasses a parsed DeviceInfoEntity through
 * onResponse. Replies on the info characteristic are split by command code. 0301 arrives in one
 * packet and is parsed at once. 0302 may span several notifications, which accumulate stitches
 * into buffer before a parser chosen by the device's protocol type runs. The buffer, counters and
 * state persist between calls, so one instance tracks one transfer at a time, and isReceiving
 * shows whether a transfer is mid-way.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BleStatics;
import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.entity.DeviceInfoEntity;
import com.cyrivo.blelibrary.utils.L;

import java.util.Arrays;

import unnamed.ByteUtils;
import unnamed.DeviceInfoParser;
import unnamed.OrderCallback;

public abstract class DeviceInfoCallback<T extends BluetoothLeDevice> implements OrderCallback {
    /**
     * The two state values only need to differ; state starts at completeState, so a packet without
     * a header is ignored until a '#' header opens a transfer.
     */
    public int receivingState = 0x10;
    public int completeState = 0x11;
    /**
     * buffer holds the expectedBytes payload of the current 0302 transfer, and receivedBytes
     * counts the bytes already copied into it.
     */
    public byte[] buffer = null;
    public int receivedBytes = 0;
    public int expectedBytes = 0;
    public int state = completeState;

    @Override
    public void onCommandResult(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart, byte[] result) {
        if (chart.getUuid().equals(BleStatics.OCLEAN_READ_INFO_UUID)) { //设备信息返回状态特征值
            // Replies of two bytes or less, and unknown command codes, produce no onResponse at
            // all; res is the reply minus its two-byte command code.
            if (result != null && result.length > 2) {
                String command = ByteUtils.toHexString(result, 2);
                byte[] res = Arrays.copyOfRange(result, 2, result.length);

                if (TextUtils.equals(command, "0301")) {
                    // A 0301 reply needs at least 16 bytes after the command code; a shorter one
                    // logs and reports failure with a null entity.
                    if (res.length >= 16) {
                        DeviceInfoEntity deviceInfoEntity = DeviceInfoParser.parseProtocol1(res);
                        onResponse((T) btDevice, true, deviceInfoEntity);
                    } else {
                        L.e("DeviceInfoCallback", "The device returned a data exception");
                        onResponse((T) btDevice, false, null);
                    }
                } else if (TextUtils.equals(command, "0302")) {
                    boolean isSuccess = accumulate(res);

                    // Only a finished transfer reports; a partial packet returns without calling
                    // onResponse.
                    if (isSuccess) {
                        DeviceInfoEntity report = null;
                        // 按设备协议类型解析完整数据包
                        switch (btDevice.getProtocolType()) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                report = DeviceInfoParser.parseProtocol0(buffer);
                                break;
                            case 1:
                                report = DeviceInfoParser.parseProtocol1(buffer);
                                break;
                            case 2:
                                report = DeviceInfoParser.parseProtocol2(buffer);
                                break;
                            case 3:
                            case 4:
                                report = DeviceInfoParser.parseProtocol3(buffer);
                                break;
                            case 9:
                                report = DeviceInfoParser.parseProtocol9(buffer);
                                break;
                        }

                        onResponse((T) btDevice, isSuccess, report);
                    }
                }

            }
        } else {
            // Replies on any other characteristic are only logged, so no onResponse follows.
            L.e("DeviceInfoCallback","Device BluetoothGattCharacteristic error");
        }

    }

    @Override
    public boolean isReceiving() {
        return state == receivingState;
    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart) {
        L.e("DeviceInfoCallback", "Send command timeout");
        onResponse((T) btDevice, false, null);
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice btDevice, BluetoothGattCharacteristic chart) {
        L.e("DeviceInfoCallback", "Send command failed");
        onResponse((T) btDevice, false, null);
    }

    public abstract void onResponse(T device, boolean success, DeviceInfoEntity deviceInfoEntity);

    /**
     * 解析累加报文得到完整数据包
     */
    public boolean accumulate(byte[] res) {
        boolean isAccumulated = false;
        // A packet opens a transfer when its first character is '#'; a null packet gives an empty
        // marker and is handled as a packet without a header.
        String merge = res == null ? "" : ByteUtils.toIso88591String(res, 0, 1);
        if (TextUtils.equals(merge, "#")) {
            // A new header discards any unfinished transfer, so it restarts from scratch.
            buffer = null;
            // Fewer than three bytes cannot hold the marker and the two-byte length field, so the
            // transfer ends without data.
            if (res.length < 3) {
                state = completeState;
                return false;
            }
            state = receivingState;
            // The payload size is the length field at indexes 1 and 2 minus 2; for example, a
            // field of 20 expects 18 bytes, and a field below 2 aborts.
            expectedBytes = ByteUtils.readBigEndianInt(res, 1, 2) - 2;
            if (expectedBytes < 0) {
                state = completeState;
                return false;
            }
            buffer = new byte[expectedBytes];
            if (expectedBytes > 0) {
                // Payload is copied from index 2 onward; for example, a 10-byte header packet
                // expecting 18 bytes stores 8 and stays in the receiving state.
                receivedBytes = res.length - 2;
                if (expectedBytes <= receivedBytes) {
                    state = completeState;
                    for (int i = 0; i < expectedBytes; i++) {
                        buffer[i] = res[i + 2];
                    }
                } else {
                    for (int i = 0; i < receivedBytes; i++) {
                        buffer[i] = res[i + 2];
                    }
                }
            } else {
                // A zero-length payload completes at once, returning true with an empty buffer.
                state = completeState;
            }
        } else if (state == receivingState) {
            // Continuing the example, a 12-byte packet after 8 stored bytes gives 20 ≥ 18, so only
            // its first 10 bytes are copied and the transfer completes.
            if (expectedBytes <= (receivedBytes + res.length)) {
                state = completeState;
                for (int i = 0; i < (expectedBytes - receivedBytes); i++) {
                    buffer[receivedBytes + i] = res[i];
                }
            } else {
                for (int i = 0; i < res.length; i++) {
                    buffer[receivedBytes + i] = res[i];
                }
                // The count advances only while the transfer is incomplete; a completed transfer
                // needs no further tracking.
                receivedBytes = receivedBytes + res.length;
            }
        } else {
            // A packet without a header, outside a transfer, completes nothing.
            return false;
        }

        if (state == completeState) {
            isAccumulated = true;
        }

        return isAccumulated;
    }
}
