package com.cyrivo.blelibrary.request;

import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.service.BluetoothLeService;

import unnamed.ProxyTarget;

@ProxyTarget(target = BaseDeviceInfoRequest.class)
public class BaseDeviceInfoRequest {
    /**
     * Builds a JSON-shaped string from the six information values the service holds, e.g.
     * {"FirmwareRevision":"1.0",...,"SoftwareRevision":"2.1"}. Values are inserted as they are. A
     * null value becomes the text "null" inside quotes. Before the service is bound it gives null.
     */
    public String getDeviceType() {
        BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
        if (bluetoothLeService == null) return null;
        String firmwareRevision = bluetoothLeService.getFirmwareRevision();
        String hardwareRevision = bluetoothLeService.getHardwareRevision();
        String manufacturerName = bluetoothLeService.getManufacturerName();
        String modelNumber = bluetoothLeService.getModelNumber();
        String serialNumber = bluetoothLeService.getSerialNumber();
        String softwareRevision = bluetoothLeService.getSoftwareRevision();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"FirmwareRevision\":").append("\"").append(firmwareRevision).append("\"").append(",");
        stringBuilder.append("\"HardwareRevision\":").append("\"").append(hardwareRevision).append("\"").append(",");
        stringBuilder.append("\"ManufacturerName\":").append("\"").append(manufacturerName).append("\"").append(",");
        stringBuilder.append("\"ModelNumber\":").append("\"").append(modelNumber).append("\"").append(",");
        stringBuilder.append("\"SerialNumber\":").append("\"").append(serialNumber).append("\"").append(",");
        // The last field has no trailing comma, so the object closes without an empty member.
        stringBuilder.append("\"SoftwareRevision\":").append("\"").append(softwareRevision).append("\"");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
