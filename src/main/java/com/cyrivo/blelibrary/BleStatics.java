/*
 * Builds every GATT UUID the library uses from two templates. sig puts a 16-bit id into the
 * Bluetooth base UUID, and own puts one into this library's 128-bit base. The constants fall into
 * four groups: battery, the brush service with its characteristics, SPOTA, and Device Information.
 */
package com.cyrivo.blelibrary;

import java.util.UUID;

/**
 * The GATT layout the service requires. Battery and Device Information are the Bluetooth SIG's
 * standard ones; the brush's own service and SPOTA are this library's.
 */
public class BleStatics {
    private static UUID sig(int shortId) {
        // %04x pads the id to four lowercase hex digits: sig(0x180F) gives
        // 0000180f-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private static UUID own(int id) {
        // The id goes right after the 6e40 prefix: own(0x0101) gives
        // 6e400101-b5a3-f393-e0a9-e50e24dcca9e.
        return UUID.fromString(String.format("6e40%04x-b5a3-f393-e0a9-e50e24dcca9e", id));
    }

    public static final UUID BATTERY_SERVICE_UUID = sig(0x180F);
    public static final UUID BATTERY_CHARACTER_UUID = sig(0x2A19);
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
     * switch notifications on; SPOTA_DESCRIPTOR_UUID is the same UUID.
     */
    public static final UUID BATTERY_DESCRIPTOR_UUID = sig(0x2902);

    public static final UUID OCLEAN_SERVICE_UUID = own(0x0001);
    public static final UUID OCLEAN_READ_INFO_UUID = own(0x0002);
    public static final UUID OCLEAN_WRITE_INFO_UUID = own(0x0003);
    public static final UUID OCLEAN_RECEIVE_BRUSH_UUID = own(0x0004);
    public static final UUID OCLEAN_SEND_BRUSH_CMD_UUID = own(0x0005);
    public static final UUID OCLEAN_SET_AUDIO_UUID = own(0x0006);
    public static final UUID OCLEAN_REQUST_AUDIO_UUID = own(0x0007);

    /**
     * SPOTA ids start at 0x0100, apart from the brush service's range of 0x0001 to 0x0007.
     */
    public static final UUID SPOTA_SERVICE_UUID = own(0x0100);
    public static final UUID SPOTA_MEM_DEV_UUID = own(0x0101);
    public static final UUID SPOTA_GPIO_MAP_UUID = own(0x0102);
    public static final UUID SPOTA_MEM_INFO_UUID = own(0x0103);
    public static final UUID SPOTA_PATCH_LEN_UUID = own(0x0104);
    public static final UUID SPOTA_PATCH_DATA_UUID = own(0x0105);
    public static final UUID SPOTA_SERV_STATUS_UUID = own(0x0106);
    public static final UUID SPOTA_DESCRIPTOR_UUID = sig(0x2902);

    public static final UUID ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION = sig(0x180A);
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = sig(0x2A29);
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = sig(0x2A24);
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING = sig(0x2A25);
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING = sig(0x2A27);
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = sig(0x2A26);
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = sig(0x2A28);
}
