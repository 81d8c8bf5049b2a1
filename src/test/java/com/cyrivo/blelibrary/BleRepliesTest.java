/*
 * Calls the command callbacks' onCommandResult directly with hand-built replies, with no
 * connection, and records what each passes to onResponse. Covers device information that arrives
 * in parts and is joined, protocol-1 records turned into JSON, the empty-record JSON from
 * ByteUtils, and the battery reply with a short reply that fails.
 */
package com.cyrivo.blelibrary;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.callback.command.DeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.ReadBatteryCallback;
import com.cyrivo.blelibrary.callback.command.ReadBrushDataCallback;
import com.cyrivo.blelibrary.entity.DeviceInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.ByteUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The brush's replies as the callbacks read them, in the layouts the builder and parser share.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRepliesTest {
    /**
     * Narrows each int to a byte so a reply can be written with values up to 0xFF; for example
     * 0xAA becomes -86, the same bits.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void deviceInfoSplitAcrossNotificationsIsJoinedAndParsed() {
        final List<DeviceInfoEntity> got = new ArrayList<>();
        // Asserts success inside the callback, so a failed parse fails the test where it happens.
        DeviceInfoCallback<BluetoothLeDevice> callback = new DeviceInfoCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean success, DeviceInfoEntity entity) {
                assertTrue(success);
                got.add(entity);
            }
        };
        // Only the UUID matters here; properties and permissions are 0.
        BluetoothGattCharacteristic readInfo = new BluetoothGattCharacteristic(BleStatics.OCLEAN_READ_INFO_UUID, 0, 0);
        BluetoothLeDevice device = new BluetoothLeDevice(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // A continuation that comes before any header completes nothing.
        byte[] tail = bytes(0x03, 0x02, 2, 1, 0, 40, 0, 80, 0, 160, 1);
        // Fed before any header, this tail is dropped and nothing is reported.
        callback.onCommandResult(device, readInfo, tail);
        assertTrue(got.isEmpty());
        // 03 02 '#' L then 17 bytes: 2026-12-16 09:30:05, scheme 3, voice+pattern, volume 2,
        // audio 1, head 40 days / 80 uses / 160 minutes, zone 1.
        callback.onCommandResult(device, readInfo, bytes(0x03, 0x02, '#', 19, 26, 12, 16, 9, 30, 5, 3, 0x03));
        assertTrue(got.isEmpty());
        // The same tail after the header completes the reply and gives exactly one entity.
        callback.onCommandResult(device, readInfo, tail);
        assertEquals(1, got.size());
        assertEquals("20261216093005", got.get(0).dateTime);
        assertEquals(3, got.get(0).projectPnum);
        assertEquals(40, got.get(0).headUsageDays);
        assertEquals("Asia/Shanghai", got.get(0).timeZone);
    }

    @Test
    public void protocolOneStepsFollowTheirRecordsHeaderAndNoRecordsIsAnEmptyList() {
        final List<String> got = new ArrayList<>();
        ReadBrushDataCallback<BluetoothLeDevice> callback = new ReadBrushDataCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, String result) {
                got.add(result);
            }
        };
        BluetoothLeDevice device = new BluetoothLeDevice(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // Protocol type 1 chooses the layout the callback uses to read the records.
        device.setProtocolType(1);
        BluetoothGattCharacteristic records = new BluetoothGattCharacteristic(BleStatics.OCLEAN_RECEIVE_BRUSH_UUID, 0, 0);
        // 03 06 "*B#", 14 bytes: 2026-12-16 09:30:05, scheme 3, two steps (gear, gesture, seconds).
        callback.onCommandResult(device, records, bytes(0x03, 0x06, '*', 'B', '#', 0, 14,
                26, 12, 16, 9, 30, 5, 3, 2, 2, 1, 30, 3, 4, 45));
        assertEquals("{\"protocol\":1, \"data\":[{\"date\":\"2026-12-16\",\"time\":\"09:30:05\",\"pNum\":3,"
                + "\"steps\":2,\"gears\":[2,3],\"gesture\":[1,4],\"duration\":[30,45]}]}", got.get(0));
        // With no bytes, both builders return an empty data array stamped with the protocol number
        // they are given.
        assertEquals("{\"protocol\":8, \"data\":[]}", ByteUtils.toJsonRecords(8, new byte[0]));
        assertEquals("{\"protocol\":9, \"data\":[]}", ByteUtils.toJsonRecordsWithScore(9, new byte[0]));
    }

    @Test
    public void batteryLevelIsByteFiveAndShortRepliesFail() {
        final List<String> got = new ArrayList<>();
        ReadBatteryCallback<BluetoothLeDevice> callback = new ReadBatteryCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice device, boolean ok, String level) {
                got.add(ok + ":" + level);
            }
        };
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BleStatics.OCLEAN_READ_INFO_UUID, 0, 0);
        // A six-byte reply succeeds and reports byte five, 0x55, as "85".
        callback.onCommandResult(null, ch, bytes(0x03, 0x03, 0, 0, 0, 0x55));
        // A four-byte reply lacks byte five and reports failure with the library's message.
        callback.onCommandResult(null, ch, bytes(0x03, 0x03, 0, 0x55));
        assertEquals("[true:85, false:The device returned a data exception]", got.toString());
    }
}
