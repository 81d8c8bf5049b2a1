/*
 * Declares the requests a client can make to a Bluetooth LE device of type T: connecting,
 * disconnecting, scanning, reading values from the device, sending settings and data, and firmware
 * upgrade. Most operations return nothing and report their outcome through a callback passed with
 * the call. The connect calls also return a boolean, and getDeviceInfoBase returns a string
 * directly. A caller that needs results must supply the callback at call time, since no method
 * here registers one separately.
 */
package com.cyrivo.blelibrary.proxy;

import com.cyrivo.blelibrary.BluetoothLeDevice;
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

import java.util.List;

import unnamed.NotifyCallback;
import unnamed.OrderCallback;
import unnamed.OtaCallback;

public interface RequestLisenter<T extends BluetoothLeDevice> {
    /**
     * Two ways to connect: with a device wrapper already in hand, or by its address text. Both
     * return a boolean and report later progress through the connect callback.
     */
    boolean connect(T bluetoothLeDevice, BleConnectCallback<T> callback);

    boolean connect(String address, BleConnectCallback<T> callback);

    void disconnect(T bluetoothLeDevice);

    boolean isConnect(T bluetoothLeDevice);

    void startScan(BleScanCallback<T> callback);

    void stopScan();

    void readBatteryLevel(T bluetoothLeDevice, OrderCallback<T> callback);

    void setUserInfo(T oCleanDevice, String customName, int headSize, UserInfoCallback<T> callback);

    void getDeviceInfo(T bluetoothLeDevice, OrderCallback<T> callback);

    void getTotalPoint(T bluetoothLeDevice, TotalPointCallback<T> callback);

    void calibrationTime(T bluetoothLeDevice, OrderCallback<T> callback);

    void setVoiceLanguage(T bluetoothLeDevice, int languageid, DeviceVoiceLanguageCallback<T> callback);

    void setDeviceVoice(T bluetoothLeDevice, boolean silence, int volume, DeviceVoiceStatusCallback<T> callback);

    void setPreventSplash(T bluetoothLeDevice, boolean ispreventSplash, PreventSplashCallback<T> callback);

    /**
     * Unlike most methods here, setChildLedAnimation and both brushScheme overloads take a
     * callback type that is not parameterized by T.
     */
    void setChildLedAnimation(T bluetoothLeDevice, int childId, String content, SendLedAnimationCallback callback);

    void setChildMusic(T oCleanDevice, int id, ChildMusicCallback<T> callback);

    void setAreaRemind(T oCleanDevice, boolean isRemind, OrderCallback<T> callback);

    void notify(T oCleanDevice, NotifyCallback<T> callback);

    /**
     * sendTestDate, clearBurshDate, getDeviceType and the two revision getters take no device
     * argument, so which device they address is left to the implementation.
     */
    void sendTestDate(OrderCallback<T> callback);

    void setBrushPattern(T bluetoothLeDevice, boolean ischecked, BrushPatternCallback<T> callback);

    void setOverPressure(T bluetoothLeDevice, boolean ischecked, OverPressureCallback<T> callback);

    void getDeviceType(ReadDeviceInfoCallback<T> callback);

    /**
     * The only method that returns its result directly as a string rather than through a callback.
     */
    String getDeviceInfoBase();

    void brushScheme(T bluetoothLeDevice, byte[][] data, SendProjectCallback callback);

    void readBrushDate(T bluetoothLeDevice, OrderCallback<T> callback);

    void clearBurshDate(OrderCallback<T> callback);

    void setBrushHeadMaxTime(T bluetoothLeDevice, int time, BrushHeadMaxTimeCallback<T> callback);

    void setDurationBrushHead(T bluetoothLeDevice, ClearHeadDataCallback<T> callback);

    void setWeather(T bluetoothLeDevice, List<WeatherEntity> items, WeatherCallback<T> callback);

    void otaUpgrade(T bluetoothLeDevice, String firmwarePath, OtaCallback<T> callback);

    void getDeviceFirmwareRevision(ReadDeviceInfoCallback<T> callback);

    void getDeviceSoftwareRevision(ReadDeviceInfoCallback<T> callback);

    void setBindingSuccess(T bluetoothLeDevice, boolean isBindingSuccess, BindingSuccessCallback<T> callback);

    /**
     * A second brushScheme takes a list of step objects, beside the overload above that takes the
     * data already split into rows of bytes. Both report through SendProjectCallback.
     */
    void brushScheme(T bluetoothLeDevice, List<BrushSchemeStep> mStepList, SendProjectCallback callback);
}
