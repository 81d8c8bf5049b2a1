/*
 * Stand-in toothbrush: a device can't be had under Robolectric, so this plays one on Robolectric's
 * Bluetooth shadows. It shows up in a scan, takes a GATT connection with the four services the
 * library requires, answers the Device Information reads and answers each command over
 * notifications from its own state (battery, clock, brush records, scheme, settings, brush head,
 * weather, LED packets, the test ping and the SPOTA firmware steps). It notifies battery changes
 * and, after an OTA, reports the version of the image it received.
 */
package stubbrush;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyrivo.blelibrary.BleStatics;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StubToothbrush {
    /** Largest notification payload at the default MTU. */
    private static final int PACKET = 20;
    /** Where each setting's "OK" starts in its reply, as the callbacks read it (else 2). */
    private static final Map<Integer, Integer> OK_AT = new HashMap<>();

    static {
        OK_AT.put(0x09, 3);
        OK_AT.put(0x0C, 3);
        OK_AT.put(0x12, 3);
        OK_AT.put(0x14, 3);
        OK_AT.put(0x0D, 4);
    }

    public final String name, address, model, firmware;
    /** The software revision; an OTA image that begins with a version replaces it. */
    public String software;
    private int battery = 85;
    /** The brush's clock; wrong until calibrated. */
    public final Calendar clock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    public int zoneIndex;
    public final List<byte[]> records = new ArrayList<>();
    /** Last value of each settings command (02 xx), arguments only. */
    public final Map<Integer, byte[]> settings = new HashMap<>();
    public final List<byte[]> scheme = new ArrayList<>();
    public int schemeNumber = 1;
    public int headDays = 30, headUses = 60, headMinutes = 120;
    /** Minutes brushed over all its records; a head reset leaves it (sent by protocol 9). */
    public int totalMinutes = 600;
    public int ledPackets;
    public final ByteArrayOutputStream firmwareImage = new ByteArrayOutputStream();
    /** Off: the phone no longer hears its advertising. */
    public boolean inRange = true;
    /** Off: the brush takes writes and answers nothing. */
    public boolean answering = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int patchLength, patchReceived;
    private boolean connected;

    /**
     * A brush of the given model and revisions; protocols 2 to 9 (the record layouts of 40 and 42
     * bytes).
     */
    public StubToothbrush(String name, String address, String model, String firmware, String software) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.firmware = firmware;
        this.software = software;
        clock.set(2020, Calendar.JANUARY, 1, 0, 0, 0);
    }

    /** Turns Bluetooth on and puts the brush in range of the next scan. */
    public StubToothbrush switchOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        final ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        final ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        // Advertises every half second while in range and no phone is connected, as a brush does.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (inRange && !connected)
                    for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks()))
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                main.postDelayed(this, 500);
            }
        });
        return this;
    }

    /** Brushing adds one record at the brush's clock with the scheme in use. */
    public void brush(int seconds) {
        byte[] r;
        if (protocol() >= 5) {
            r = new byte[42];
            r[0] = (byte) (clock.get(Calendar.YEAR) - 2000);
            r[1] = (byte) (clock.get(Calendar.MONTH) + 1);
            r[2] = (byte) clock.get(Calendar.DAY_OF_MONTH);
            r[3] = (byte) clock.get(Calendar.HOUR_OF_DAY);
            r[4] = (byte) clock.get(Calendar.MINUTE);
            r[5] = (byte) clock.get(Calendar.SECOND);
            r[6] = (byte) schemeNumber;
            r[7] = r[9] = (byte) (seconds >> 8);
            r[8] = r[10] = (byte) seconds;
            r[17] = (byte) zoneIndex;
        } else {
            r = new byte[40];
            long epoch = clock.getTimeInMillis() / 1000;
            for (int i = 0; i < 4; i++) r[i] = (byte) (epoch >> (24 - 8 * i));
            r[4] = (byte) schemeNumber;
            r[5] = r[7] = (byte) (seconds >> 8);
            r[6] = r[8] = (byte) seconds;
        }
        records.add(r);
        headUses++;
        headMinutes += seconds / 60;
        totalMinutes += seconds / 60;
    }

    /** A new battery level; while connected the brush notifies it, as a brush does. */
    public void setBattery(int level) {
        battery = level;
        if (connected) notify(BleStatics.BATTERY_CHARACTER_UUID, new byte[]{(byte) level});
    }

    /** The record and device-info layout this model and software speak. */
    public int protocol() {
        return unnamed.ProtocolResolver.getInstance().resolveProtocol(model, software);
    }

    private void accept(BluetoothGatt gatt) {
        // Out of range, a connection attempt never gets an answer.
        if (!inRange) return;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY, wn = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        shadow.addDiscoverableService(service(BleStatics.BATTERY_SERVICE_UUID,
                BleStatics.BATTERY_CHARACTER_UUID, r | n, BleStatics.BATTERY_DESCRIPTOR_UUID));
        shadow.addDiscoverableService(service(BleStatics.OCLEAN_SERVICE_UUID,
                BleStatics.OCLEAN_READ_INFO_UUID, n, null, BleStatics.OCLEAN_WRITE_INFO_UUID, w, null,
                BleStatics.OCLEAN_RECEIVE_BRUSH_UUID, n, null, BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID, w, null,
                BleStatics.OCLEAN_SET_AUDIO_UUID, w, null, BleStatics.OCLEAN_REQUST_AUDIO_UUID, n, null));
        shadow.addDiscoverableService(service(BleStatics.SPOTA_SERVICE_UUID,
                BleStatics.SPOTA_MEM_DEV_UUID, w, null, BleStatics.SPOTA_GPIO_MAP_UUID, w, null,
                BleStatics.SPOTA_MEM_INFO_UUID, r, null, BleStatics.SPOTA_PATCH_LEN_UUID, w, null,
                BleStatics.SPOTA_PATCH_DATA_UUID, wn, null,
                BleStatics.SPOTA_SERV_STATUS_UUID, n, BleStatics.SPOTA_DESCRIPTOR_UUID));
        shadow.addDiscoverableService(service(BleStatics.ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION,
                BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING, r, null,
                BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING, r, null,
                BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING, r, null,
                BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING, r, null,
                BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING, r, null,
                BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING, r, null));
        for (BluetoothGattCharacteristic c : chars.values())
            if ((c.getProperties() & n) != 0) shadow.allowCharacteristicNotification(c);
        text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING, "Stand-in");
        text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING, model);
        text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING, address.replace(":", ""));
        text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING, "1.0");
        text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING, firmware);
        text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING, software);
        chars.get(BleStatics.BATTERY_CHARACTER_UUID).setValue(new byte[]{(byte) battery});
        connected = true;
        main.post(() -> shadow.notifyConnection(address));
    }

    /** A service of (uuid, properties, descriptor uuid or null) triples. */
    private BluetoothGattService service(UUID uuid, Object... spec) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < spec.length; i += 3) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) spec[i], (Integer) spec[i + 1],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (spec[i + 2] != null)
                c.addDescriptor(new BluetoothGattDescriptor((UUID) spec[i + 2], BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
            chars.put(c.getUuid(), c);
        }
        return s;
    }

    private void text(UUID uuid, String value) {
        chars.get(uuid).setValue(value.getBytes(Charset.forName("ISO-8859-1")));
    }

    /** Each packet of a reply is a notification of its own, after the write has returned. */
    private void notify(UUID uuid, byte[]... packets) {
        if (!answering) return;
        final BluetoothGattCharacteristic c = chars.get(uuid);
        for (final byte[] p : packets)
            main.post(() -> {
                c.setValue(p);
                app.onCharacteristicChanged(gatt, c);
            });
    }

    private static byte[][] split(byte[] data) {
        int n = Math.max(1, (data.length + PACKET - 1) / PACKET);
        byte[][] out = new byte[n][];
        for (int i = 0; i < n; i++) out[i] = Arrays.copyOfRange(data, i * PACKET, Math.min(data.length, (i + 1) * PACKET));
        return out;
    }

    private static byte[] join(byte[] head, byte[]... rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        for (byte[] b : rest) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static byte[] ok(int group, int code, byte[] args, int okAt) {
        byte[] out = new byte[okAt + 2];
        out[0] = (byte) group;
        out[1] = (byte) code;
        System.arraycopy(args, 0, out, 2, Math.min(args.length, okAt - 2));
        out[okAt] = 'O';
        out[okAt + 1] = 'K';
        return out;
    }

    private void written(UUID uuid, byte[] v) {
        if (v == null || v.length == 0) return;
        if (BleStatics.OCLEAN_SET_AUDIO_UUID.equals(uuid)) {
            ledPackets++;
            notify(BleStatics.OCLEAN_REQUST_AUDIO_UUID, new byte[]{v[0], 'O', 'K'});
        } else if (BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID.equals(uuid)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (byte[] r : records) data.write(r, 0, r.length);
            notify(BleStatics.OCLEAN_RECEIVE_BRUSH_UUID, split(join(new byte[]{v[0], v[1], '*', 'B', '#',
                    (byte) (records.size() >> 8), (byte) records.size()}, data.toByteArray())));
        } else if (BleStatics.OCLEAN_WRITE_INFO_UUID.equals(uuid)) {
            command(v);
        } else {
            spota(uuid, v);
        }
    }

    private void command(byte[] v) {
        int group = v[0] & 0xFF, code = v.length > 1 ? v[1] & 0xFF : -1;
        byte[] args = Arrays.copyOfRange(v, Math.min(2, v.length), v.length);
        if (group == 0x01) {
            notify(BleStatics.OCLEAN_READ_INFO_UUID, new byte[]{0x01, 'O', 'K'});
        } else if (group == 0x03 && code == 0x03) {
            notify(BleStatics.OCLEAN_READ_INFO_UUID, new byte[]{0x03, 0x03, 0, 0, 0, (byte) battery});
        } else if (group == 0x03 && (code == 0x01 || code == 0x02)) {
            notify(BleStatics.OCLEAN_READ_INFO_UUID, deviceInfo(code));
        } else if (group == 0x02) {
            if (code == 0x01 || code == 0x0E) {
                clock.set(2000 + args[0], args[1] - 1, args[2], args[3], args[4], args[5]);
                if (code == 0x0E) zoneIndex = args[6];
            } else if (code == 0x02) {
                records.clear();
            } else if (code == 0x0F) {
                headDays = headUses = headMinutes = 0;
            } else if (code == 0x08) {
                if (args[0] == 0) scheme.clear();
                scheme.add(v);
                schemeNumber = args[2];
                notify(BleStatics.OCLEAN_READ_INFO_UUID, new byte[]{0x02, 0x08, args[0], 'O', 'K'});
                return;
            }
            settings.put(code, args);
            Integer at = OK_AT.get(code);
            notify(BleStatics.OCLEAN_READ_INFO_UUID, ok(0x02, code, args, at == null ? 2 : at));
        }
    }

    /** 03 01: 03 01 and the 16 bytes of protocol 1; 03 02: 03 02 '#' length and the data. */
    private byte[][] deviceInfo(int code) {
        byte[] flags = settings.containsKey(0x03) ? settings.get(0x03) : new byte[]{0, 2, 0};
        int bits = (flags[0] == 0 ? 0x01 : 0) | bit(0x09, 0x02) | bit(0x0C, 0x04) | bit(0x12, 0x08) | bit(0x0D, 0x10)
                | bit(0x07, 0x20) | (flags.length > 2 && flags[2] != 0 ? 0x40 : 0);
        byte[] d = {(byte) (clock.get(Calendar.YEAR) - 2000), (byte) (clock.get(Calendar.MONTH) + 1),
                (byte) clock.get(Calendar.DAY_OF_MONTH), (byte) clock.get(Calendar.HOUR_OF_DAY),
                (byte) clock.get(Calendar.MINUTE), (byte) clock.get(Calendar.SECOND), (byte) schemeNumber, (byte) bits,
                flags.length > 1 ? flags[1] : 0, settings.containsKey(0x10) ? settings.get(0x10)[0] : 0,
                (byte) (headDays >> 8), (byte) headDays, (byte) (headUses >> 8), (byte) headUses,
                (byte) (headMinutes >> 8), (byte) headMinutes, (byte) zoneIndex,
                (byte) (totalMinutes >> 8), (byte) totalMinutes};
        if (code == 0x01) return new byte[][]{join(new byte[]{0x03, 0x01}, Arrays.copyOf(d, 16))};
        byte[] data = Arrays.copyOf(d, protocol() == 9 ? 19 : 17);
        byte[][] tail = split(Arrays.copyOfRange(data, PACKET - 4, data.length));
        byte[][] out = new byte[1 + tail.length][];
        out[0] = join(new byte[]{0x03, 0x02, '#', (byte) (data.length + 2)}, Arrays.copyOf(data, PACKET - 4));
        for (int i = 0; i < tail.length; i++) out[i + 1] = join(new byte[]{0x03, 0x02}, tail[i]);
        return out;
    }

    private int bit(int code, int mask) {
        byte[] a = settings.get(code);
        return a != null && a.length > 0 && a[0] != 0 ? mask : 0;
    }

    private static int le(byte[] v) {
        int out = 0;
        for (int i = v.length - 1; i >= 0; i--) out = (out << 8) | (v[i] & 0xFF);
        return out;
    }

    private void spota(UUID uuid, byte[] v) {
        int value = le(v);
        if (BleStatics.SPOTA_MEM_DEV_UUID.equals(uuid) && value == 0x13000000) {
            firmwareImage.reset();
        } else if (BleStatics.SPOTA_PATCH_LEN_UUID.equals(uuid)) {
            patchLength = value;
            patchReceived = 0;
        } else if (BleStatics.SPOTA_PATCH_DATA_UUID.equals(uuid)) {
            firmwareImage.write(v, 0, v.length);
            patchReceived += v.length;
            if (patchReceived == patchLength) notify(BleStatics.SPOTA_SERV_STATUS_UUID, new byte[]{0x02});
        } else if (BleStatics.SPOTA_MEM_DEV_UUID.equals(uuid) && value == 0xFD000000) {
            // It restarts on the image it received, which may begin with its version (zero-ended).
            byte[] image = firmwareImage.toByteArray();
            int end = 0;
            while (end < image.length && image[end] != 0) end++;
            if (end > 0) {
                software = new String(image, 0, end, Charset.forName("ISO-8859-1"));
                text(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING, software);
            }
            notify(BleStatics.SPOTA_SERV_STATUS_UUID, new byte[]{(byte) (image.length > 0 ? 0x03 : 0x05)});
        }
    }

    /** Hands each GATT event on to the app's callback and answers what the app wrote. */
    private class Relay extends BluetoothGattCallback {
        /**
         * Only connection state, discovery, characteristic read and write, descriptor write, MTU
         * and RSSI events are handed on; other events, such as descriptor reads, land in
         * BluetoothGattCallback's empty methods and never reach the app, whereas on Android they
         * reach the callback given to connectGatt.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue() == null ? null : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS) written(c.getUuid(), v);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
