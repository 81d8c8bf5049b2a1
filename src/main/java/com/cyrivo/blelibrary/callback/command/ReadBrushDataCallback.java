/*
 * Collects a brushing-record transfer that arrives as a series of BLE notifications, then turns
 * the assembled bytes into a JSON string for a subclass. onCommandResult passes each packet from
 * the receive-brush characteristic to receivePacket. receivePacket spots the header packet, sizes
 * a buffer from its length or record-count field, and appends later packets until the expected
 * byte count is reached. Once the transfer is complete, the device's protocol type picks the
 * parser: local methods for types 1 to 7 and ByteUtils helpers for 8, 9 and any other type.
 * Buffer, counters and state are instance fields kept across calls, and a new header packet
 * discards any transfer in progress. Results, timeouts and send failures all end in onResponse.
 */
package com.cyrivo.blelibrary.callback.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BleStatics;
import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.utils.L;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.OrderCallback;
import unnamed.TimeZoneIds;
import unnamed.ByteUtils;

/**
 * T is the device type that subclasses receive in onResponse; every BluetoothLeDevice handed in is
 * cast to T unchecked, so the caller must pass a device of that type.
 */
public abstract class ReadBrushDataCallback<T extends BluetoothLeDevice> implements OrderCallback {

    /**
     * RECEIVING marks a multi-packet transfer still open. COMPLETE covers both a finished transfer
     * and the idle state before any header arrives.
     */
    public static int STATE_RECEIVING = 21;
    public static int STATE_COMPLETE = 20;
    /**
     * Byte size of one record, used to turn the header's record count into an expected byte total.
     * The parsers step by the same sizes (40 and 42).
     */
    public static int RECORD_LEN_PROTOCOL_2_TO_4 = 40;
    public static int RECORD_LEN_PROTOCOL_5_TO_9 = 42;

    /**
     * Packets seen in the current transfer, counting the header packet as 1; only used in the
     * progress log.
     */
    public int packetCount;

    /**
     * Assembly buffer, replaced with a new array of exactly totalLength bytes on every header
     * packet; read by the parsers once the state returns to COMPLETE.
     */
    public byte[] data = null;
    /**
     * Payload bytes copied into data so far; also the write offset for the next continuation
     * packet.
     */
    public int receivedLength = 0;
    /**
     * Payload bytes announced by the header. For protocol 1 it is read directly; for every other
     * type it is the record count times the record size.
     */
    public int totalLength = 0;
    /**
     * Starts as COMPLETE so isReceiving reports false until a header packet opens a transfer.
     */
    public int state = STATE_COMPLETE;

    @Override
    public void onCommandResult(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications from any other characteristic are ignored and produce no response.
        if (characteristic.getUuid().equals(BleStatics.OCLEAN_RECEIVE_BRUSH_UUID)) {
            // receivePacket returns true once state is COMPLETE, which includes a header that
            // announced zero bytes or whose payload fit entirely in the first packet.
            boolean hasReceiveComplete = receivePacket(device, value);
            if (hasReceiveComplete) {
                // An empty buffer comes from a header announcing zero records; it is still
                // reported as a success, with a null result instead of JSON.
                if (data != null && data.length > 0) {
                    String results = "";
                    // Protocol types 2 to 4 share the 40-byte layout. Types 5 to 7 each have their
                    // own 42-byte decoder, and 8 and 9 are delegated to ByteUtils.
                    switch (device.getProtocolType()) {
                        case 1:
                            results = toJsonRecordsProtocol1(device.getProtocolType(), data);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            results = toJsonRecordsProtocol2To4(device.getProtocolType(), data);
                            break;
                        case 5:
                            results = toJsonRecordsProtocol5(device.getProtocolType(), data);
                            break;
                        case 6:
                            results = toJsonRecordsProtocol6(device.getProtocolType(), data);
                            break;
                        case 7:
                            results = toJsonRecordsProtocol7(device.getProtocolType(), data);
                            break;
                        case 8:
                            results = ByteUtils.toJsonRecords(device.getProtocolType(), data);
                            break;
                        case 9:
                            results = ByteUtils.toJsonRecordsWithScore(device.getProtocolType(), data);
                            break;
                        default:
                            // Unknown protocol types are decoded as protocol 8, and 8 is also the
                            // protocol number passed in rather than the device's real type.
                            results = ByteUtils.toJsonRecords(8, data);
                            break;
                    }
                    // The unchecked cast to T happens here; a device of another class would only
                    // fail where the subclass uses it.
                    onResponse((T) device, true, results);
                } else {
                    onResponse((T) device, true, null);
                }
            }
        }
    }

    @Override
    public boolean isReceiving() {
        // Lets the command layer tell whether a multi-packet transfer is still open on this
        // callback.
        return state == STATE_RECEIVING;
    }

    @Override
    public void onCommandTimeout(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic) {
        // Timeout and send failure both report success=false with a small fixed JSON error body,
        // and leave the receive state untouched.
        String errorMsg = "{\"data\":\"Send command timeout\"}";
        L.e("ReadBrushDataCallback", errorMsg);
        onResponse((T) device, false, errorMsg);
    }

    @Override
    public void onCommandFailed(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic) {
        // Same shape as the timeout message so subclasses can handle both failures with one code
        // path.
        String errorMsg = "{\"data\":\"Send command failed\"}";
        L.e("ReadBrushDataCallback", errorMsg);
        onResponse((T) device, false, errorMsg);
    }

    /**
     * 接收数据包，并拼接到一起
     *
     * @param value ble返回数据
     * @return true-接收结束，false-正在接收
     */
    public final synchronized boolean receivePacket(BluetoothLeDevice device, byte[] value) {
        // A header packet starts with two bytes compared as hex, followed by three bytes compared
        // as ISO-8859-1 text; together they must equal the literal for the device's protocol.
        String hex = ByteUtils.toHexString(value, 0, 2);
        String msg = ByteUtils.toIso88591String(value, 2, 3);
        // Protocol 1 headers carry "0306*B#" and all other types "0307*B#"; any packet that does
        // not match is treated as a continuation of the open transfer.
        if (TextUtils.equals(hex + msg, device.getProtocolType() == 1 ? "0306*B#" : "0307*B#")) {
            switch (device.getProtocolType()) {
                case 1:
                    // In protocol 1 the field after the 5-byte marker is already the payload
                    // length in bytes.
                    totalLength = ByteUtils.readBigEndianInt(value, 5, 7); // 数据总长度
                    break;
                case 2:
                case 3:
                case 4:
                    int totalRecordCount = ByteUtils.readBigEndianInt(value, 5, 7); // 记录总条数
                    // The field holds a record count, e.g. 5 records × 40 bytes gives totalLength
                    // 200.
                    totalLength = totalRecordCount * RECORD_LEN_PROTOCOL_2_TO_4; // 数据总长度
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    int totalRecordCount2 = ByteUtils.readBigEndianInt(value, 5, 7); // 记录总条数
                    // E.g. 3 records × 42 bytes gives totalLength 126.
                    totalLength = totalRecordCount2 * RECORD_LEN_PROTOCOL_5_TO_9; // 数据总长度
                    break;
                default:
                    // Unknown types are sized as 42-byte records, matching the protocol-8 fallback
                    // used when they are parsed.
                    int totalRecordCount3 = ByteUtils.readBigEndianInt(value, 5, 7); // 记录总条数
                    totalLength = totalRecordCount3 * RECORD_LEN_PROTOCOL_5_TO_9; // 数据总长
                    break;
            }

            // 清空接收数据
            packetCount = 1;
            // Reallocating data drops any bytes from an unfinished earlier transfer; a header
            // always restarts assembly.
            state = STATE_RECEIVING;
            data = new byte[totalLength];

            if (totalLength > 0) {
                // The first 7 bytes are the marker and the count field, so payload starts at
                // offset 7. A 20-byte header packet carries 13 payload bytes.
                receivedLength = value.length - 7;
                // When the whole payload fits in the header packet, only totalLength bytes are
                // copied and any extra trailing bytes are ignored.
                if (totalLength <= receivedLength) {
                    state = STATE_COMPLETE;
                    for (int i = 0; i < totalLength; i++) {
                        data[i] = value[i + 7];
                    }
                    // msg is reused as the progress text for the log once the header check is
                    // done.
                    msg = totalLength + " / " + totalLength;
                } else {
                    // 记录当前接收的数据
                    for (int i = 0; i < receivedLength; i++) {
                        data[i] = value[i + 7];
                    }
                    msg = receivedLength + " / " + totalLength;
                }
            } else {
                // A zero count finishes the transfer at once with an empty buffer.
                msg = "0 / 0";
                state = STATE_COMPLETE;
            }
        } else {
            // Continuation packets carry no header, so every byte of value is payload.
            packetCount++;
            if (state == STATE_RECEIVING) {
                // Continuing the 126-byte example with 20-byte packets: 13, 33, 53, 73, 93, 113
                // received; the next packet makes 133 ≥ 126, so only 13 more bytes are copied and
                // the state becomes COMPLETE.
                if (totalLength <= receivedLength + value.length) {
                    state = STATE_COMPLETE;
                    msg = totalLength + " / " + totalLength;
                    // Only the bytes still missing are copied, so the buffer is never overrun by a
                    // longer final packet.
                    for (int i = 0; i < totalLength - receivedLength; i++) {
                        data[receivedLength + i] = value[i];
                    }
                } else {
                    for (int i = 0; i < value.length; i++) {
                        data[receivedLength + i] = value[i];
                    }
                    // receivedLength advances only on partial packets; the completing branch does
                    // not update it.
                    receivedLength += value.length;
                    msg = receivedLength + " / " + totalLength;
                }
            }
        }
        // Logged at error level as a progress trace: packet number and bytes received over bytes
        // expected.
        L.e("BrushByte", "-----NUM=" + packetCount + "----MSG=" + msg + "-----");
        // synchronized on this instance keeps the shared buffer, counters and state consistent
        // when packets are delivered from different threads.
        return state == STATE_COMPLETE;
    }

    /**
     * 协议一转json
     */
    private String toJsonRecordsProtocol1(int protocolType, byte[] data) {
        // Protocol 1 records are variable length: an 8-byte header followed by steps triples of
        // gear, gesture and duration bytes.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"protocol\":").append(protocolType).append(", ");
        sb.append("\"data\":[");
        int step = 1;
        int index = 0;
        // A record is decoded only while more than its 8 header bytes remain, so a trailing
        // fragment of 8 bytes or fewer is skipped.
        while (index + (step * 8) < data.length) {
            int i = index;
            // Year is stored as an offset from 2000, e.g. 24 becomes 2024; each
            // readBigEndianInt(data, i++, i) call reads one byte and advances i.
            int year = ByteUtils.readBigEndianInt(data, i++, i) + 2000;
            int month = ByteUtils.readBigEndianInt(data, i++, i);
            int day = ByteUtils.readBigEndianInt(data, i++, i);
            int hour = ByteUtils.readBigEndianInt(data, i++, i);
            int minute = ByteUtils.readBigEndianInt(data, i++, i);
            int second = ByteUtils.readBigEndianInt(data, i++, i);
            int pNumber = ByteUtils.readBigEndianInt(data, i++, i);
            int steps = ByteUtils.readBigEndianInt(data, i++, i);

            // 有效数据
            int[] gears = new int[steps];
            int[] gesture = new int[steps];
            int[] duration = new int[steps];
            for (int idx = 0; idx < steps; idx++) {
                // Triple idx starts at i + idx*3; gear is its first byte, gesture the second,
                // duration the third.
                if (i + idx * 3 + step <= data.length) {
                    int m = i + idx * 3;
                    int value = ByteUtils.readBigEndianInt(data, m, m + step);
                    // 255 is treated as an empty value and reported as 0.
                    if (value == 255) value = 0;
                    gears[idx] = value; // 档位
                } else {
                    gears[idx] = 0;
                }

                if (step + i + idx * 3 + step <= data.length) {
                    int m = step + i + idx * 3;
                    int value = ByteUtils.readBigEndianInt(data, m, m + step);
                    if (value == 255) value = 0;
                    gesture[idx] = value; // 手势
                } else {
                    gesture[idx] = 0;
                }

                if (step * 2 + i + idx * 3 + step <= data.length) {
                    int m = step * 2 + i + idx * 3;
                    int value = ByteUtils.readBigEndianInt(data, m, m + step);
                    if (value == 255) value = 0;
                    duration[idx] = value; // 时长
                } else {
                    duration[idx] = 0;
                }
            }

            sb.append("{");
            String date = String.format("%04d-%02d-%02d", year, month, day);
            String time = String.format("%02d:%02d:%02d", hour, minute, second);
            sb.append("\"date\":\"").append(date).append("\",");
            sb.append("\"time\":\"").append(time).append("\",");
            sb.append("\"pNum\":").append(pNumber).append(",");
            sb.append("\"steps\":").append(steps).append(",");
            sb.append("\"gears\":").append(ByteUtils.intArrayToJson(gears)).append(",");
            sb.append("\"gesture\":").append(ByteUtils.intArrayToJson(gesture)).append(",");
            sb.append("\"duration\":").append(ByteUtils.intArrayToJson(duration));
            sb.append("},");

            // Advances past the header plus 3 bytes per step, e.g. steps 4 gives 8 + 12 = 20 bytes
            // to the next record.
            index += (steps * 3) + (step * 8);
        }

        // Removes the last record's trailing comma; with no records the text ends with "[" and the
        // result is an empty data array.
        String json = sb.charAt(sb.length() - 1) == ',' ? sb.substring(0, sb.length() - 1) : sb.toString();
        json += "]}";
        return json;
    }

    /**
     * 序列化 protocol2-4 ，一包数据的数组
     *
     * @param data       一包数据
     * @param protocolId 协议id
     * @return json
     */
    private String toJsonRecordsProtocol2To4(int protocolId, byte[] data) {
        StringBuilder sb = new StringBuilder();
        int i = 0; // data[] 操作索引
        sb.append("{");
        sb.append("\"protocol\":").append(protocolId).append(", ");
        sb.append("\"data\":[");
        int step = 1;
        int index = 0;
        // Records are fixed 40-byte blocks; a shorter tail is dropped by the break.
        while (index < data.length) {
            if (data.length >= index + 40) {
                i = index;

                // A 4-byte count of seconds, turned into milliseconds for Calendar.
                long timestamp = ByteUtils.readBigEndianLong(data, i, i + 4);
                i += 4;
                int totalPunch = ByteUtils.readBigEndianInt(data, i++, i);
                int valid = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int innerValidTime = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int zeronum = ByteUtils.readBigEndianInt(data, i++, i);
                int gentlenum = ByteUtils.readBigEndianInt(data, i++, i);
                int normalnum = ByteUtils.readBigEndianInt(data, i++, i);
                int overpressnum = ByteUtils.readBigEndianInt(data, i++, i);
                int machinenum = ByteUtils.readBigEndianInt(data, i++, i);
                // Two bytes between the pressure counts and the gesture code are skipped without
                // being read.
                i += 2; // 跳过两个字节
                int onehandle = ByteUtils.readBigEndianInt(data, i++, i);
                int st1 = ByteUtils.readBigEndianInt(data, i++, i);
                int st2 = ByteUtils.readBigEndianInt(data, i++, i);
                int st3 = ByteUtils.readBigEndianInt(data, i++, i);
                int st4 = ByteUtils.readBigEndianInt(data, i++, i);
                int st5 = ByteUtils.readBigEndianInt(data, i++, i);
                int st6 = ByteUtils.readBigEndianInt(data, i++, i);
                int st7 = ByteUtils.readBigEndianInt(data, i++, i);
                int st8 = ByteUtils.readBigEndianInt(data, i++, i);
                int st9 = ByteUtils.readBigEndianInt(data, i++, i);
                int st10 = ByteUtils.readBigEndianInt(data, i++, i);
                int st11 = ByteUtils.readBigEndianInt(data, i++, i);
                int position1 = ByteUtils.readBigEndianInt(data, i++, i);
                int position2 = ByteUtils.readBigEndianInt(data, i++, i);
                int position3 = ByteUtils.readBigEndianInt(data, i++, i);

                // Each of the three position bytes is split into four values by
                // ByteUtils.getBitPair with indices 0 to 3, giving the twelve power_array entries.
                i = position1;
                int switch1 = ByteUtils.getBitPair(i, 0);
                int switch2 = ByteUtils.getBitPair(i, 1);
                int switch3 = ByteUtils.getBitPair(i, 2);
                int switch4 = ByteUtils.getBitPair(i, 3);

                i = position2;
                int dur1 = ByteUtils.getBitPair(i, 0);
                int dur2 = ByteUtils.getBitPair(i, 1);
                int dur3 = ByteUtils.getBitPair(i, 2);
                int dur4 = ByteUtils.getBitPair(i, 3);

                i = position3;
                int intensity1 = ByteUtils.getBitPair(i, 0);
                int intensity2 = ByteUtils.getBitPair(i, 1);
                int intensity3 = ByteUtils.getBitPair(i, 2);
                int intensity4 = ByteUtils.getBitPair(i, 3);


                // gesture_array always has twelve entries: the eleven st bytes and a trailing 0.
                String star = "[" + st1 + "," + st2 + ",";
                star += +st3 + "," + st4 + ",";
                star += st5 + "," + st6 + ",";
                star += st7 + "," + st8 + ",";
                star += st9 + "," + st10 + ",";
                star += st11 + "," + 0 + "]";

                String intensity = "[" + switch1 + "," + switch2 + ",";
                intensity += switch3 + "," + switch4 + ",";
                intensity += dur1 + "," + dur2 + ",";
                intensity += dur3 + "," + dur4 + ",";
                intensity += intensity1 + "," + intensity2 + ",";
                intensity += intensity3 + "," + intensity4 + "]";

                // 时间戳转 yyyy-MM-dd HH:mm:ss
                Calendar calendar = Calendar.getInstance();
                // Calendar.getInstance uses the phone's default time zone, so the reported date
                // and time depend on the phone's zone setting.
                calendar.setTimeInMillis(timestamp * 1000L);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                sb.append("{");
                String date = String.format("%04d-%02d-%02d", year, month, day);
                String time = String.format("%02d:%02d:%02d", hour, minute, second);
                sb.append("\"date\":\"").append(date).append("\",");
                sb.append("\"time\":\"").append(time).append("\",");
                sb.append("\"pNum\":").append(totalPunch).append(",");
                sb.append("\"duration\":").append(valid).append(",");
                sb.append("\"valid_duration\":").append(innerValidTime).append(",");
                sb.append("\"gesture_code\":").append(onehandle).append(",");
                sb.append("\"pressure\":");
                sb.append("{\"noload\":").append(zeronum).append(",\"gently\":");
                sb.append(gentlenum).append(",\"normal\":").append(normalnum).append(",\"overweight\":");
                sb.append(overpressnum).append(",\"pungent\":").append(machinenum).append("}");
                sb.append(",");
                sb.append("\"gesture_array\":").append(star).append(",");
                sb.append("\"power_array\":").append(intensity);
                sb.append("},");
                // 31 bytes are read and 9 more are skipped, moving exactly one 40-byte record.
                index += 31 + (step * 9); // 数据前移动
            } else {
                break;
            }
        }

        // Drops the final character, which is the last record's comma when at least one record was
        // decoded.
        String json = sb.substring(0, sb.length() - 1) + "]}";
        return json;
    }

    /**
     * 序列化 protocol5 ，一包数据的数组
     *
     * @param data       一包数据
     * @param protocolId 协议id
     * @return json
     */
    private String toJsonRecordsProtocol5(int protocolId, byte[] data) {
        // Protocol 5 records are fixed 42-byte blocks that store a local wall-clock date and a
        // zone index instead of a timestamp.
        StringBuilder sb = new StringBuilder();
        int i = 0; // data[] 操作索引
        sb.append("{");
        sb.append("\"protocol\":").append(protocolId).append(", ");
        sb.append("\"data\":[");
        int step = 1;
        int index = 0;
        while (index < data.length) {
            // A tail shorter than 42 bytes is ignored.
            if (data.length >= index + 42) {
                i = index;
                // Six single-byte fields give year (offset from 2000), month, day, hour, minute
                // and second.
                int year = ByteUtils.readBigEndianInt(data, i++, i) + 2000;
                int month = ByteUtils.readBigEndianInt(data, i++, i);
                int day = ByteUtils.readBigEndianInt(data, i++, i);
                int hour = ByteUtils.readBigEndianInt(data, i++, i);
                int minute = ByteUtils.readBigEndianInt(data, i++, i);
                int second = ByteUtils.readBigEndianInt(data, i++, i);
                int totalPunch = ByteUtils.readBigEndianInt(data, i++, i);
                int valid = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int innerValidTime = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int zeronum = ByteUtils.readBigEndianInt(data, i++, i);
                int gentlenum = ByteUtils.readBigEndianInt(data, i++, i);
                int normalnum = ByteUtils.readBigEndianInt(data, i++, i);
                int overpressnum = ByteUtils.readBigEndianInt(data, i++, i);
                int machinenum = ByteUtils.readBigEndianInt(data, i++, i);
                // timeZoneId is read only to advance i; the zone used for output comes from the
                // following zoneId byte.
                int timeZoneId = ByteUtils.readBigEndianInt(data, i++, i);
                int zoneId = ByteUtils.readBigEndianInt(data, i++, i);
                int onehandle = ByteUtils.readBigEndianInt(data, i++, i);
                int st1 = ByteUtils.readBigEndianInt(data, i++, i);
                int st2 = ByteUtils.readBigEndianInt(data, i++, i);
                int st3 = ByteUtils.readBigEndianInt(data, i++, i);
                int st4 = ByteUtils.readBigEndianInt(data, i++, i);
                int st5 = ByteUtils.readBigEndianInt(data, i++, i);
                int st6 = ByteUtils.readBigEndianInt(data, i++, i);
                int st7 = ByteUtils.readBigEndianInt(data, i++, i);
                int st8 = ByteUtils.readBigEndianInt(data, i++, i);
                int st9 = ByteUtils.readBigEndianInt(data, i++, i);
                int st10 = ByteUtils.readBigEndianInt(data, i++, i);
                int st11 = ByteUtils.readBigEndianInt(data, i++, i);
                int position1 = ByteUtils.readBigEndianInt(data, i++, i);
                int position2 = ByteUtils.readBigEndianInt(data, i++, i);
                int position3 = ByteUtils.readBigEndianInt(data, i++, i);
                // wave1 and wave2 complete the 35 bytes read per record; they do not appear in the
                // JSON.
                int wave1 = ByteUtils.readBigEndianInt(data, i++, i);
                int wave2 = ByteUtils.readBigEndianInt(data, i++, i);

                i = position1;
                int switch1 = ByteUtils.getBitPair(i, 0);
                int switch2 = ByteUtils.getBitPair(i, 1);
                int switch3 = ByteUtils.getBitPair(i, 2);
                int switch4 = ByteUtils.getBitPair(i, 3);

                i = position2;
                int dur1 = ByteUtils.getBitPair(i, 0);
                int dur2 = ByteUtils.getBitPair(i, 1);
                int dur3 = ByteUtils.getBitPair(i, 2);
                int dur4 = ByteUtils.getBitPair(i, 3);

                i = position3;
                int intensity1 = ByteUtils.getBitPair(i, 0);
                int intensity2 = ByteUtils.getBitPair(i, 1);
                int intensity3 = ByteUtils.getBitPair(i, 2);
                int intensity4 = ByteUtils.getBitPair(i, 3);


                String star = "[" + st1 + "," + st2 + ",";
                star += +st3 + "," + st4 + ",";
                star += st5 + "," + st6 + ",";
                star += st7 + "," + st8 + ",";
                star += st9 + "," + st10 + ",";
                star += st11 + "," + 0 + "]";

                String intensity = "[" + switch1 + "," + switch2 + ",";
                intensity += switch3 + "," + switch4 + ",";
                intensity += dur1 + "," + dur2 + ",";
                intensity += dur3 + "," + dur4 + ",";
                intensity += intensity1 + "," + intensity2 + ",";
                intensity += intensity3 + "," + intensity4 + "]";

                // 按设备时区解析日期时间
                String timeZone = zoneIdAt(zoneId);   //时区的字符串
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone(timeZone));
                // Calendar months are 0-based, hence month-1. With the default lenient Calendar,
                // out-of-range fields roll over when read back: month 13 of 2023 becomes January
                // 2024.
                c.set(year, month-1, day, hour, minute, second); //设置日期时间
                int localYear = c.get(Calendar.YEAR);
                int localMonth = c.get(Calendar.MONTH) + 1;
                int localDay = c.get(Calendar.DAY_OF_MONTH);
                int localHour = c.get(Calendar.HOUR_OF_DAY);
                int localMinute = c.get(Calendar.MINUTE);
                int localSecond = c.get(Calendar.SECOND);

                sb.append("{");
                String date = String.format("%04d-%02d-%02d", localYear, localMonth, localDay);
                String time = String.format("%02d:%02d:%02d", localHour, localMinute, localSecond);
                sb.append("\"date\":\"").append(date).append("\",");
                sb.append("\"time\":\"").append(time).append("\",");
                // The zone ID string is written into the record so consumers know which zone the
                // date and time are in.
                sb.append("\"timeZone\":\"").append(timeZone).append("\",");
                sb.append("\"pNum\":").append(totalPunch).append(",");
                sb.append("\"duration\":").append(valid).append(",");
                sb.append("\"valid_duration\":").append(innerValidTime).append(",");
                sb.append("\"gesture_code\":").append(onehandle).append(",");
                sb.append("\"pressure\":");
                sb.append("{\"noload\":").append(zeronum).append(",\"gently\":");
                sb.append(gentlenum).append(",\"normal\":").append(normalnum).append(",\"overweight\":");
                sb.append(overpressnum).append(",\"pungent\":").append(machinenum).append("}");
                sb.append(",");
                sb.append("\"gesture_array\":").append(star).append(",");
                sb.append("\"power_array\":").append(intensity);
                sb.append("},");
                // 35 bytes read plus 7 skipped equals the 42-byte record size.
                index += 35 + (step * 7); // 数据前移动
            } else {
                break;
            }
        }

        // Trims the last record's comma before closing the array and object.
        String json = sb.substring(0, sb.length() - 1) + "]}";
        return json;
    }

    /**
     * 序列化 protocol6 ，一包数据的数组
     *
     * @param data       一包数据
     * @param protocolId 协议id
     * @return json
     */
    private String toJsonRecordsProtocol6(int protocolId, byte[] data) {
        // Byte layout, time-zone handling and JSON output are the same as protocol 5; only the
        // protocol number written differs.
        StringBuilder sb = new StringBuilder();
        int i = 0; // data[] 操作索引
        sb.append("{");
        sb.append("\"protocol\":").append(protocolId).append(", ");
        sb.append("\"data\":[");
        int step = 1;
        int index = 0;
        while (index < data.length) {
            // Fixed 42-byte records; a shorter tail ends the loop.
            if (data.length >= index + 42) {
                i = index;
                int year = ByteUtils.readBigEndianInt(data, i++, i) + 2000;
                int month = ByteUtils.readBigEndianInt(data, i++, i);
                int day = ByteUtils.readBigEndianInt(data, i++, i);
                int hour = ByteUtils.readBigEndianInt(data, i++, i);
                int minute = ByteUtils.readBigEndianInt(data, i++, i);
                int second = ByteUtils.readBigEndianInt(data, i++, i);
                int totalPunch = ByteUtils.readBigEndianInt(data, i++, i);
                int valid = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int innerValidTime = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int zeronum = ByteUtils.readBigEndianInt(data, i++, i);
                int gentlenum = ByteUtils.readBigEndianInt(data, i++, i);
                int normalnum = ByteUtils.readBigEndianInt(data, i++, i);
                int overpressnum = ByteUtils.readBigEndianInt(data, i++, i);
                int machinenum = ByteUtils.readBigEndianInt(data, i++, i);
                int timeZoneId = ByteUtils.readBigEndianInt(data, i++, i);
                // The zoneId byte, not timeZoneId, selects the entry from TimeZoneIds.
                int zoneId = ByteUtils.readBigEndianInt(data, i++, i);
                int onehandle = ByteUtils.readBigEndianInt(data, i++, i);
                int st1 = ByteUtils.readBigEndianInt(data, i++, i);
                int st2 = ByteUtils.readBigEndianInt(data, i++, i);
                int st3 = ByteUtils.readBigEndianInt(data, i++, i);
                int st4 = ByteUtils.readBigEndianInt(data, i++, i);
                int st5 = ByteUtils.readBigEndianInt(data, i++, i);
                int st6 = ByteUtils.readBigEndianInt(data, i++, i);
                int st7 = ByteUtils.readBigEndianInt(data, i++, i);
                int st8 = ByteUtils.readBigEndianInt(data, i++, i);
                int st9 = ByteUtils.readBigEndianInt(data, i++, i);
                int st10 = ByteUtils.readBigEndianInt(data, i++, i);
                int st11 = ByteUtils.readBigEndianInt(data, i++, i);
                int position1 = ByteUtils.readBigEndianInt(data, i++, i);
                int position2 = ByteUtils.readBigEndianInt(data, i++, i);
                int position3 = ByteUtils.readBigEndianInt(data, i++, i);
                int wave1 = ByteUtils.readBigEndianInt(data, i++, i);
                int wave2 = ByteUtils.readBigEndianInt(data, i++, i);

                i = position1;
                int switch1 = ByteUtils.getBitPair(i, 0);
                int switch2 = ByteUtils.getBitPair(i, 1);
                int switch3 = ByteUtils.getBitPair(i, 2);
                int switch4 = ByteUtils.getBitPair(i, 3);

                i = position2;
                int dur1 = ByteUtils.getBitPair(i, 0);
                int dur2 = ByteUtils.getBitPair(i, 1);
                int dur3 = ByteUtils.getBitPair(i, 2);
                int dur4 = ByteUtils.getBitPair(i, 3);

                i = position3;
                int intensity1 = ByteUtils.getBitPair(i, 0);
                int intensity2 = ByteUtils.getBitPair(i, 1);
                int intensity3 = ByteUtils.getBitPair(i, 2);
                int intensity4 = ByteUtils.getBitPair(i, 3);


                String stars = "[" + st1 + "," + st2 + ",";
                stars += +st3 + "," + st4 + ",";
                stars += st5 + "," + st6 + ",";
                stars += st7 + "," + st8 + ",";
                stars += st9 + "," + st10 + ",";
                stars += st11 + "," + 0 + "]";

                String intensity = "[" + switch1 + "," + switch2 + ",";
                intensity += switch3 + "," + switch4 + ",";
                intensity += dur1 + "," + dur2 + ",";
                intensity += dur3 + "," + dur4 + ",";
                intensity += intensity1 + "," + intensity2 + ",";
                intensity += intensity3 + "," + intensity4 + "]";

                // 按设备时区解析日期时间
                String timeZone = zoneIdAt(zoneId);   //时区的字符串
                Calendar c = Calendar.getInstance();
                // The zone is set before the date fields so the wall-clock values are taken as
                // local time in that zone.
                c.setTimeZone(TimeZone.getTimeZone(timeZone));
                c.set(year, month-1, day, hour, minute, second); //设置日期时间
                int localYear = c.get(Calendar.YEAR);
                int localMonth = c.get(Calendar.MONTH) + 1;
                int localDay = c.get(Calendar.DAY_OF_MONTH);
                int localHour = c.get(Calendar.HOUR_OF_DAY);
                int localMinute = c.get(Calendar.MINUTE);
                int localSecond = c.get(Calendar.SECOND);
                sb.append("{");
                String date = String.format("%04d-%02d-%02d", localYear, localMonth, localDay);
                String time = String.format("%02d:%02d:%02d", localHour, localMinute, localSecond);
                sb.append("\"date\":\"").append(date).append("\",");
                sb.append("\"time\":\"").append(time).append("\",");
                sb.append("\"timeZone\":\"").append(timeZone).append("\",");
                sb.append("\"pNum\":").append(totalPunch).append(",");
                sb.append("\"duration\":").append(valid).append(",");
                sb.append("\"valid_duration\":").append(innerValidTime).append(",");
                sb.append("\"gesture_code\":").append(onehandle).append(",");
                sb.append("\"pressure\":");
                sb.append("{\"noload\":").append(zeronum).append(",\"gently\":");
                sb.append(gentlenum).append(",\"normal\":").append(normalnum).append(",\"overweight\":");
                sb.append(overpressnum).append(",\"pungent\":").append(machinenum).append("}");
                sb.append(",");
                sb.append("\"gesture_array\":").append(stars).append(",");
                sb.append("\"power_array\":").append(intensity);
                sb.append("},");
                // Moves one 42-byte record: 35 bytes read and 7 skipped.
                index += 35 + (step * 7); // 数据前移动
            } else {
                break;
            }
        }

        String json = sb.substring(0, sb.length() - 1) + "]}";
        return json;
    }

    /**
     * 序列化 protocol7 ，一包数据的数组
     *
     * @param data       一包数据
     * @param protocolId 协议id
     * @return json
     */
    private String toJsonRecordsProtocol7(int protocolId, byte[] data) {
        // Same 42-byte layout as protocol 5, except that the byte after the position bytes is a
        // score, the gesture code joins gesture_array, and a score field replaces gesture_code.
        StringBuilder sb = new StringBuilder();
        int i = 0; // data[] 操作索引
        sb.append("{");
        sb.append("\"protocol\":").append(protocolId).append(", ");
        sb.append("\"data\":[");
        int step = 1;
        int index = 0;
        while (index < data.length) {
            if (data.length >= index + 42) {
                i = index;
                int year = ByteUtils.readBigEndianInt(data, i++, i) + 2000;
                int month = ByteUtils.readBigEndianInt(data, i++, i);
                int day = ByteUtils.readBigEndianInt(data, i++, i);
                int hour = ByteUtils.readBigEndianInt(data, i++, i);
                int minute = ByteUtils.readBigEndianInt(data, i++, i);
                int second = ByteUtils.readBigEndianInt(data, i++, i);
                int totalPunch = ByteUtils.readBigEndianInt(data, i++, i);
                int valid = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int innerValidTime = ByteUtils.readBigEndianInt(data, i, i + 2);
                i += 2;
                int zeronum = ByteUtils.readBigEndianInt(data, i++, i);
                int gentlenum = ByteUtils.readBigEndianInt(data, i++, i);
                int normalnum = ByteUtils.readBigEndianInt(data, i++, i);
                int overpressnum = ByteUtils.readBigEndianInt(data, i++, i);
                int machinenum = ByteUtils.readBigEndianInt(data, i++, i);
                int timeZoneId = ByteUtils.readBigEndianInt(data, i++, i);
                int zoneId = ByteUtils.readBigEndianInt(data, i++, i);
                int onehandle = ByteUtils.readBigEndianInt(data, i++, i);
                int st1 = ByteUtils.readBigEndianInt(data, i++, i);
                int st2 = ByteUtils.readBigEndianInt(data, i++, i);
                int st3 = ByteUtils.readBigEndianInt(data, i++, i);
                int st4 = ByteUtils.readBigEndianInt(data, i++, i);
                int st5 = ByteUtils.readBigEndianInt(data, i++, i);
                int st6 = ByteUtils.readBigEndianInt(data, i++, i);
                int st7 = ByteUtils.readBigEndianInt(data, i++, i);
                int st8 = ByteUtils.readBigEndianInt(data, i++, i);
                int st9 = ByteUtils.readBigEndianInt(data, i++, i);
                int st10 = ByteUtils.readBigEndianInt(data, i++, i);
                int st11 = ByteUtils.readBigEndianInt(data, i++, i);
                int position1 = ByteUtils.readBigEndianInt(data, i++, i);
                int position2 = ByteUtils.readBigEndianInt(data, i++, i);
                int position3 = ByteUtils.readBigEndianInt(data, i++, i);
                // Score takes the place of the two wave bytes of protocols 5 and 6, so 34 bytes
                // are read per record.
                int score = ByteUtils.readBigEndianInt(data, i++, i);

                i = position1;
                int switch1 = ByteUtils.getBitPair(i, 0);
                int switch2 = ByteUtils.getBitPair(i, 1);
                int switch3 = ByteUtils.getBitPair(i, 2);
                int switch4 = ByteUtils.getBitPair(i, 3);

                i = position2;
                int dur1 = ByteUtils.getBitPair(i, 0);
                int dur2 = ByteUtils.getBitPair(i, 1);
                int dur3 = ByteUtils.getBitPair(i, 2);
                int dur4 = ByteUtils.getBitPair(i, 3);

                i = position3;
                int intensity1 = ByteUtils.getBitPair(i, 0);
                int intensity2 = ByteUtils.getBitPair(i, 1);
                int intensity3 = ByteUtils.getBitPair(i, 2);
                int intensity4 = ByteUtils.getBitPair(i, 3);


                // Here gesture_array is the gesture code followed by the eleven st bytes, still
                // twelve entries, with no padding 0.
                String stars = "[" + onehandle + "," + st1 + ",";
                stars += +st2 + "," + st3 + ",";
                stars += st4 + "," + st5 + ",";
                stars += st6 + "," + st7 + ",";
                stars += st8 + "," + st9 + ",";
                stars += st10 + "," + st11 + "]";

                String intensity = "[" + switch1 + "," + switch2 + ",";
                intensity += switch3 + "," + switch4 + ",";
                intensity += dur1 + "," + dur2 + ",";
                intensity += dur3 + "," + dur4 + ",";
                intensity += intensity1 + "," + intensity2 + ",";
                intensity += intensity3 + "," + intensity4 + "]";

                // 按设备时区解析日期时间
                String timeZone = zoneIdAt(zoneId);   //时区的字符串
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone(timeZone));
                c.set(year, month-1, day, hour, minute, second); //设置日期时间
                int localYear = c.get(Calendar.YEAR);
                int localMonth = c.get(Calendar.MONTH) + 1;
                int localDay = c.get(Calendar.DAY_OF_MONTH);
                int localHour = c.get(Calendar.HOUR_OF_DAY);
                int localMinute = c.get(Calendar.MINUTE);
                int localSecond = c.get(Calendar.SECOND);
                sb.append("{");
                String date = String.format("%04d-%02d-%02d", localYear, localMonth, localDay);
                String time = String.format("%02d:%02d:%02d", localHour, localMinute, localSecond);
                sb.append("\"date\":\"").append(date).append("\",");
                sb.append("\"time\":\"").append(time).append("\",");
                sb.append("\"timeZone\":\"").append(timeZone).append("\",");
                sb.append("\"pNum\":").append(totalPunch).append(",");
                sb.append("\"duration\":").append(valid).append(",");
                sb.append("\"valid_duration\":").append(innerValidTime).append(",");
                // Score is emitted where the other protocols write gesture_code.
                sb.append("\"score\":").append(score).append(",");
                sb.append("\"pressure\":");
                sb.append("{\"noload\":").append(zeronum).append(",\"gently\":");
                sb.append(gentlenum).append(",\"normal\":").append(normalnum).append(",\"overweight\":");
                sb.append(overpressnum).append(",\"pungent\":").append(machinenum).append("}");
                sb.append(",");
                sb.append("\"gesture_array\":").append(stars).append(",");
                sb.append("\"power_array\":").append(intensity);
                sb.append("},");
                // Steps the full 42-byte record even though only 34 bytes were read.
                index += 35 + (step * 7); // 数据前移动
            } else {
                break;
            }
        }

        String json = sb.substring(0, sb.length() - 1) + "]}";
        return json;
    }

    /**
     * Maps a 1-based zone index to an entry of TimeZoneIds.IDS: 1 is the first entry, and 0 or
     * anything above the table length gives the phone's default zone ID.
     */
    private static String zoneIdAt(int zoneId) {
        if (zoneId >= 1 && zoneId <= TimeZoneIds.IDS.length) {
            return TimeZoneIds.IDS[zoneId - 1];
        }
        return TimeZone.getDefault().getID();
    }

    /**
     * Called once per finished transfer or failure: success with JSON, or null for an empty
     * transfer; failure with a JSON error message.
     */
    public abstract void onResponse(T device, boolean success, String result);
}
