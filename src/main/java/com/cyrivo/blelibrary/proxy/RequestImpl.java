/*
 * Hands each BLE operation to a request handler looked up by class from Rproxy.s_instance and cast
 * to its type. Connection, scanning, notification, OTA and read calls go straight through. Many
 * command setters first check that the device is non-null and that its type code is one of the
 * codes 1 to 5 the setter accepts. On success they send CommandBuilder bytes with the caller's
 * callback through SendOrderRequest.write, or through LedAnimationRequest for child LED animation.
 * Otherwise they report failure at once through the callback with a BleResponseException. One
 * shared instance is used, and its static options are overwritten by getInstance and read by
 * startScan.
 */
package com.cyrivo.blelibrary.proxy;

import com.cyrivo.blelibrary.BleStatics;
import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.callback.BleConnectCallback;
import com.cyrivo.blelibrary.callback.BleScanCallback;
import com.cyrivo.blelibrary.callback.command.BindingSuccessCallback;
import com.cyrivo.blelibrary.callback.command.BrushHeadMaxTimeCallback;
import com.cyrivo.blelibrary.callback.command.BrushPatternCallback;
import com.cyrivo.blelibrary.callback.command.ChildMusicCallback;
import com.cyrivo.blelibrary.callback.command.ClearHeadDataCallback;
import com.cyrivo.blelibrary.callback.command.DeviceVoiceLanguageCallback;
import com.cyrivo.blelibrary.callback.command.DeviceVoiceStatusCallback;
import com.cyrivo.blelibrary.callback.command.OverPressureCallback;
import com.cyrivo.blelibrary.callback.command.PreventSplashCallback;
import com.cyrivo.blelibrary.callback.command.ReadDeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.SendLedAnimationCallback;
import com.cyrivo.blelibrary.callback.command.SendProjectCallback;
import com.cyrivo.blelibrary.callback.command.TotalPointCallback;
import com.cyrivo.blelibrary.callback.command.UserInfoCallback;
import com.cyrivo.blelibrary.callback.command.WeatherCallback;
import com.cyrivo.blelibrary.entity.BrushSchemeStep;
import com.cyrivo.blelibrary.entity.WeatherEntity;
import com.cyrivo.blelibrary.exception.BleResponseException;
import com.cyrivo.blelibrary.request.BaseDeviceInfoRequest;
import com.cyrivo.blelibrary.request.ConnectRequest;
import com.cyrivo.blelibrary.request.LedAnimationRequest;
import com.cyrivo.blelibrary.request.NotifyRequest;
import com.cyrivo.blelibrary.request.OtaUpdateRequest;
import com.cyrivo.blelibrary.request.ReadOrderRequest;
import com.cyrivo.blelibrary.request.Rproxy;
import com.cyrivo.blelibrary.request.ScanRequest;
import com.cyrivo.blelibrary.request.SendOrderRequest;
import com.cyrivo.blelibrary.request.SendProjectRequest;

import java.util.List;

import unnamed.CommandBuilder;
import unnamed.NotifyCallback;
import unnamed.OrderCallback;
import unnamed.OtaCallback;

/**
 * The type parameter only fixes the device type the callbacks receive. No per-instance state is
 * kept, so every call depends on the shared request handlers and the static options.
 */
public class RequestImpl<T extends BluetoothLeDevice> implements RequestLisenter<T> {

    /**
     * Eagerly created raw-typed instance, returned by every getInstance call.
     */
    public static RequestImpl instance = new RequestImpl();
    /**
     * Set only by getInstance. It stays null until that has run, and startScan dereferences it.
     */
    public static BluetoothLeManager.Options options;

    /**
     * Each call replaces the static options for all users of the shared instance, then returns
     * that same instance. A later call with different options therefore changes the scan period
     * for earlier callers too.
     */
    public static RequestImpl getInstance(BluetoothLeManager.Options op) {
        options = op;
        return instance;
    }


    /**
     * Connects by address string. The boolean is whatever ConnectRequest.connect returns.
     */
    @Override
    public boolean connect(String address, BleConnectCallback<T> callback) {
        return ((ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class)).connect(address, callback);
    }

    /**
     * Same as the address overload, but the device object itself is handed to ConnectRequest.
     */
    @Override
    public boolean connect(T device, BleConnectCallback<T> callback) {
        return ((ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class)).connect(device, callback);
    }

    /**
     * The device argument is not forwarded. ConnectRequest.disconnect receives only the callback,
     * so it acts on whatever connection that handler holds.
     */
    public void disconnect(T device, BleConnectCallback<T> callback) {
        ((ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class)).disconnect(callback);
    }

    /**
     * The device argument is ignored. This calls the no-argument disconnect on the shared
     * ConnectRequest.
     */
    @Override
    public void disconnect(T device) {
        ((ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class)).disconnect();
    }

    /**
     * The answer comes from ConnectRequest's own state, not from the device passed in.
     */
    @Override
    public boolean isConnect(T device) {
        return ((ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class)).isConnect();
    }


    /**
     * Precondition: getInstance must have been called with non-null options first, because the
     * scan period is read from the static options here.
     */
    @Override
    public void startScan(BleScanCallback<T> callback) {
        ((ScanRequest) Rproxy.s_instance.getRequest(ScanRequest.class)).startScan(callback, options.scanPeriod);
    }

    /**
     * Stops the scan through the same ScanRequest handler that startScan used.
     */
    @Override
    public void stopScan() {
        ((ScanRequest) Rproxy.s_instance.getRequest(ScanRequest.class)).stopScan();
    }


    /**
     * Registers the notify callback for the device with NotifyRequest.
     */
    @Override
    public void notify(T device, NotifyCallback<T> callback) {
        ((NotifyRequest) Rproxy.s_instance.getRequest(NotifyRequest.class)).notify(device, callback);
    }

    /**
     * Undoes notify for the device on the same NotifyRequest handler.
     */
    public void unNotify(T device) {
        ((NotifyRequest) Rproxy.s_instance.getRequest(NotifyRequest.class)).unNotify(device);
    }


    /**
     * Accepted types are 3, 4 and 5. Types 1 and 2 get "does not support", any other code gets
     * "protocol is abnormal", and a null device gets "Abnormal device connection". On every
     * rejection the callback receives success false and a BleResponseException. For example, type
     * 2 gives onResponse(device, false, "does not support") and nothing is written.
     */
    @Override
    public void setOverPressure(T device, boolean enable, OverPressureCallback<T> callback) {
        // The null check must come first, since getBleDeviceType is called on the device inside
        // the switch.
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                // On this path this method never calls the callback itself. The callback is passed
                // to SendOrderRequest.write along with the bytes for the info characteristic.
                case 3:
                case 4:
                case 5:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildOverPressure(enable), callback);
                    break;
                // Reached by any type code outside 1 to 5, including 0 or negative values.
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            // The callback still receives the null device as its first argument.
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }

    /**
     * Only types 4 and 5 accept this. Types 1 to 3 are rejected as unsupported. Note that
     * buildUserInfo takes headSize before customName, the reverse of this method's parameter
     * order.
     */
    @Override
    public void setUserInfo(T device, String customName, int headSize, UserInfoCallback<T> callback) {
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                case 5:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildUserInfo(headSize, customName), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }

    /**
     * Types 1 to 4 send the brush pattern command and type 5 is rejected, which is the opposite of
     * the child-only setters. Rejection and the null case follow the same callback pattern as
     * setOverPressure.
     */
    @Override
    public void setBrushPattern(T device, boolean pattern, BrushPatternCallback<T> callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildBrushPattern(pattern), callback);
                    break;
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }


    /**
     * Only types 4 and 5 are accepted. The command is built with no arguments, so every accepted
     * call writes the same clear-brush-head bytes.
     */
    @Override
    public void setDurationBrushHead(T device, ClearHeadDataCallback<T> callback) {
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                case 5:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildClearBrushHead(), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }


    /**
     * Only types 4 and 5 are accepted. The minutes value goes to buildBrushHeadMaxTime unchanged,
     * with no range check here.
     */
    @Override
    public void setBrushHeadMaxTime(T device, int minutes, BrushHeadMaxTimeCallback<T> callback) {
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                case 5:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildBrushHeadMaxTime(minutes), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }

    /**
     * Unlike the gated setters, this has no null or type check. The area reminder command is
     * written for any device, and the device argument is not used.
     */
    @Override
    public void setAreaRemind(T device, boolean enable, OrderCallback<T> callback) {

        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                CommandBuilder.buildAreaRemind(enable), callback);

    }

    /**
     * Only type 4 is accepted. Types 1, 2, 3 and 5 are rejected as unsupported, and codes outside
     * 1 to 5 as abnormal protocol.
     */
    @Override
    public void setBindingSuccess(T device, boolean bindingSuccess, BindingSuccessCallback<T> callback) {
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildBindingSuccess(bindingSuccess), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }

    }

    /**
     * Only type 1 sends the command. Types 2 to 5 are rejected as unsupported.
     */
    @Override
    public void setPreventSplash(T device, boolean enable, PreventSplashCallback<T> callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildPreventSplash(enable), callback);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }

    }

    /**
     * Only type 1 is accepted. The language value is passed to buildVoiceLanguage unchecked.
     */
    @Override
    public void setVoiceLanguage(T device, int language, DeviceVoiceLanguageCallback<T> callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildVoiceLanguage(language), callback);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }

    }

    /**
     * Only type 1 is accepted. The third argument to buildDeviceVoice is always false from this
     * method, and silence and volume are forwarded as given.
     */
    @Override
    public void setDeviceVoice(T device, boolean silence, int volume, DeviceVoiceStatusCallback<T> callback) {
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildDeviceVoice(silence, volume, false), callback);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }

    /**
     * The device is not forwarded. OtaUpdateRequest receives only the file path and the callback.
     */
    @Override
    public void otaUpgrade(T device, String filePath, OtaCallback<T> callback) {
        ((OtaUpdateRequest) Rproxy.s_instance.getRequest(OtaUpdateRequest.class)).otaUpgrade(filePath, callback);
    }


    /**
     * Only type 5 is accepted, and that path goes to LedAnimationRequest with the device rather
     * than to SendOrderRequest. The callback here has no device parameter, so rejections are
     * reported through onError instead of onResponse.
     */
    @Override
    public void setChildLedAnimation(T device, int childId, String content, SendLedAnimationCallback callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                    callback.onError(new BleResponseException("The current device does not support this feature."));
                    break;
                case 5:
                    ((LedAnimationRequest) Rproxy.s_instance.getRequest(LedAnimationRequest.class)).synchroLed(device, childId, content, callback);
                    break;
                default:
                    callback.onError(new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onError(new BleResponseException("Abnormal device connection."));
        }

    }

    public void setWeather(T device, byte[] data, WeatherCallback<T> callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            data, callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }

    }

    /**
     * Only type 5 is accepted. The music value goes to buildChildMusic unchanged.
     */
    @Override
    public void setChildMusic(T device, int music, ChildMusicCallback<T> callback) {
        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 5:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildChildMusic(music), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }
    }

    /**
     * Returns synchronously whatever BaseDeviceInfoRequest.getDeviceType gives. No device or
     * callback is involved.
     */
    @Override
    public String getDeviceInfoBase() {
        return ((BaseDeviceInfoRequest) Rproxy.s_instance.getRequest(BaseDeviceInfoRequest.class)).getDeviceType();
    }

    /**
     * Reads the standard model number characteristic. The result arrives through the callback, not
     * as a return value.
     */
    @Override
    public void getDeviceType(ReadDeviceInfoCallback<T> callback) {
        ((ReadOrderRequest) Rproxy.s_instance.getRequest(ReadOrderRequest.class)).read(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING.toString(), callback);
    }

    /**
     * Same read path as getDeviceType, but on the firmware revision characteristic.
     */
    @Override
    public void getDeviceFirmwareRevision(ReadDeviceInfoCallback<T> callback) {
        ((ReadOrderRequest) Rproxy.s_instance.getRequest(ReadOrderRequest.class)).read(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING.toString(), callback);
    }

    /**
     * Same read path as getDeviceType, but on the software revision characteristic.
     */
    @Override
    public void getDeviceSoftwareRevision(ReadDeviceInfoCallback<T> callback) {
        ((ReadOrderRequest) Rproxy.s_instance.getRequest(ReadOrderRequest.class)).read(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING.toString(), callback);
    }


    /**
     * The command bytes depend on the device, because buildDeviceInfo receives it. No null or type
     * check is made first.
     */
    @Override
    public void getDeviceInfo(T device, OrderCallback<T> callback) {
        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(), CommandBuilder.buildDeviceInfo(device), callback);
    }

    /**
     * Sends packets the caller has already built. Each row of datas is handed to
     * SendProjectRequest as given.
     */
    @Override
    public void brushScheme(T device, byte[][] datas, SendProjectCallback callback) {
        ((SendProjectRequest) Rproxy.s_instance.getRequest(SendProjectRequest.class)).synchroScheme(device, datas, callback);
    }

    /**
     * Builds the packets from the step list, then takes the same SendProjectRequest path as the
     * byte-array overload.
     */
    @Override
    public void brushScheme(T device, List<BrushSchemeStep> materials, SendProjectCallback callback) {
        byte[][] datas = CommandBuilder.buildBrushScheme(device, materials);
        ((SendProjectRequest) Rproxy.s_instance.getRequest(SendProjectRequest.class)).synchroScheme(device, datas, callback);

    }

    /**
     * The command is built from the device, with no null or type check, and written to the info
     * characteristic.
     */
    @Override
    public void calibrationTime(T device, OrderCallback<T> callback) {
        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(), CommandBuilder.buildCalibrationTime(device), callback);
    }

    /**
     * Takes no device. The clear command is the same on every call and goes to the info
     * characteristic.
     */
    @Override
    public void clearBurshDate(OrderCallback<T> callback) {
        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(), CommandBuilder.buildClearBrushData(), callback);
    }

    /**
     * Unlike the other writes, this one targets OCLEAN_SEND_BRUSH_CMD_UUID rather than the info
     * characteristic.
     */
    @Override
    public void readBrushDate(T device, OrderCallback<T> callback) {
        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID.toString(), CommandBuilder.buildReadBrushData(device), callback);
    }

    /**
     * Writes the battery level command to the info characteristic. The device argument is not
     * used.
     */
    @Override
    public void readBatteryLevel(T device, OrderCallback<T> callback) {
        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(), CommandBuilder.buildReadBatteryLevel(), callback);
    }


    /**
     * Writes a fixed one-byte payload to the info characteristic, with no device involved.
     */
    @Override
    public void sendTestDate(OrderCallback<T> callback) {
        byte[] i = {1};
        ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(), i, callback);
    }


    /**
     * Only type 4 is accepted. The list is turned into command bytes by buildWeather before
     * writing, with the same rejection messages as the other gated setters.
     */
    @Override
    public void setWeather(T device, List<WeatherEntity> weatherEntities, WeatherCallback<T> callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildWeather(weatherEntities), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }

    }

    /**
     * Only type 4 is accepted. The query command takes no arguments, and any reply reaches the
     * callback through SendOrderRequest.
     */
    @Override
    public void getTotalPoint(T device, TotalPointCallback<T> callback) {

        if (device != null) {
            switch (device.getBleDeviceType()) {
                case 1:
                case 2:
                case 3:
                case 5:
                    callback.onResponse(device, false, new BleResponseException("The current device does not support this feature."));
                    break;
                case 4:
                    ((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class)).write(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(),
                            CommandBuilder.buildTotalPoint(), callback);
                    break;
                default:
                    callback.onResponse(device, false, new BleResponseException("The current device protocol is abnormal."));
                    break;
            }
        } else {
            callback.onResponse(device, false, new BleResponseException("Abnormal device connection."));
        }

    }

}
