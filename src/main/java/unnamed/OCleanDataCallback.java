/*
 * Callback that receives the values read from the connected brush, each kind of value on its own
 * method, mostly as strings.
 */
package unnamed;

import com.cyrivo.blelibrary.entity.DeviceInfoEntity;

/**
 * What OCleanManager reads from the connected brush.
 */
public interface OCleanDataCallback {
    void onBatteryLevel(String batteryLevel);

    void onFirmwareRevision(String firmwareRevision);

    void onBrushData(String brushData);

    void onDeviceInfo(DeviceInfoEntity deviceInfo);

    void onDeviceBaseInfo(String deviceBaseInfo);
}
