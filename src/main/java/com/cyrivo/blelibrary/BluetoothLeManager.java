/*
 * Provides one shared entry point to a BLE device library: it binds BluetoothLeService and
 * forwards scan, connect and device-command calls to a RequestLisenter. That listener comes from
 * RequestProxy.bindProxy wrapping RequestImpl. Callers must run create or init first, because
 * requestLisenter stays null until then and every forwarding method dereferences it. Binding is
 * asynchronous, so most command methods do nothing until onServiceConnected has set
 * mBluetoothLeService. The static Options object is shared by the logger, RequestImpl and the
 * service, so its timeouts and flags apply across the library.
 */
package com.cyrivo.blelibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.cyrivo.blelibrary.callback.BleConnectCallback;
import com.cyrivo.blelibrary.callback.BleScanCallback;
import com.cyrivo.blelibrary.callback.command.AreaRemindCallback;
import com.cyrivo.blelibrary.callback.command.BindingSuccessCallback;
import com.cyrivo.blelibrary.callback.command.BrushHeadMaxTimeCallback;
import com.cyrivo.blelibrary.callback.command.BrushPatternCallback;
import com.cyrivo.blelibrary.callback.command.CalibrationTimeCallback;
import com.cyrivo.blelibrary.callback.command.ChildMusicCallback;
import com.cyrivo.blelibrary.callback.command.ClearDataCallback;
import com.cyrivo.blelibrary.callback.command.ClearHeadDataCallback;
import com.cyrivo.blelibrary.callback.command.DeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.DeviceVoiceLanguageCallback;
import com.cyrivo.blelibrary.callback.command.DeviceVoiceStatusCallback;
import com.cyrivo.blelibrary.callback.command.OtaUpgradeCallback;
import com.cyrivo.blelibrary.callback.command.OverPressureCallback;
import com.cyrivo.blelibrary.callback.command.PreventSplashCallback;
import com.cyrivo.blelibrary.callback.command.ReadBatteryCallback;
import com.cyrivo.blelibrary.callback.command.ReadBrushDataCallback;
import com.cyrivo.blelibrary.callback.command.ReadDeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.SendLedAnimationCallback;
import com.cyrivo.blelibrary.callback.command.SendProjectCallback;
import com.cyrivo.blelibrary.callback.command.TestCallback;
import com.cyrivo.blelibrary.callback.command.TotalPointCallback;
import com.cyrivo.blelibrary.callback.command.UserInfoCallback;
import com.cyrivo.blelibrary.callback.command.WeatherCallback;
import com.cyrivo.blelibrary.entity.BrushSchemeStep;
import com.cyrivo.blelibrary.entity.WeatherEntity;
import com.cyrivo.blelibrary.exception.BleServiceException;
import com.cyrivo.blelibrary.proxy.RequestImpl;
import com.cyrivo.blelibrary.proxy.RequestLisenter;
import com.cyrivo.blelibrary.proxy.RequestProxy;
import com.cyrivo.blelibrary.request.ConnectRequest;
import com.cyrivo.blelibrary.request.Rproxy;
import com.cyrivo.blelibrary.request.ScanRequest;
import com.cyrivo.blelibrary.service.BluetoothLeService;
import com.cyrivo.blelibrary.utils.L;

import java.util.List;

import unnamed.NotifyCallback;

/**
 * Generic over the device type, but only one raw-typed instance exists, so every caller shares the
 * same service binding and listener whatever T it uses.
 */
public class BluetoothLeManager<T extends BluetoothLeDevice> {
    public static final String TAG = "BluetoothLeManager";
    /**
     * Holds the single manager; getInstance creates it lazily and casts it to whatever T the
     * caller asks for.
     */
    public static volatile BluetoothLeManager instance;
    /**
     * Global settings shared by every instance; init replaces this field, and options() creates it
     * on first use.
     */
    public static volatile BluetoothLeManager.Options options;
    /**
     * Set only in onServiceConnected and cleared by onServiceDisconnected or unService; the null
     * checks in the command methods hinge on this field.
     */
    public BluetoothLeService<T> mBluetoothLeService;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which isSupportBle and
     * isBleEnable check for.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public final static int REQUEST_ENABLE_BT = 1;
    /**
     * Exposed through getLocker so callers can synchronize on a shared object; no code here locks
     * it.
     */
    public final Object locker = new Object();

    /**
     * Assigned in init from the proxy; until then any method that forwards to it throws a
     * NullPointerException.
     */
    public RequestLisenter<T> requestLisenter;

    // 管理Service的生命周期
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the service to run in this process and return its LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // The service is given the shared options before initBluetooth runs, so the adapter
            // setup already sees the configured values.
            if (instance != null) {
                L.e(TAG, "Service initialize successful");
                mBluetoothLeService.initialize(options);
            }
            L.e(TAG, "Service connection successful");
            // A failed initBluetooth is only logged; the service reference stays set, so later
            // commands are still forwarded.
            if (!mBluetoothLeService.initBluetooth()) {
                L.e(TAG, "Unable to initBLE Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service connection is lost unexpectedly, not after
            // unbindService, which is why unService clears the field itself.
            mBluetoothLeService = null;
        }
    };

    public BluetoothLeManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 单例模式 创建BluetoothLeManager实例
     */
    public static BluetoothLeManager<BluetoothLeDevice> create(Context context) {
        // Each call runs init again, so calling create twice binds the service a second time and
        // replaces requestLisenter with a new proxy.
        BluetoothLeManager<BluetoothLeDevice> bluetoothLeManager = getInstance();
        bluetoothLeManager.init(context, options());
        return bluetoothLeManager;
    }

    /**
     * 获取自己
     */
    public static <T extends BluetoothLeDevice> BluetoothLeManager<T> getInstance() {
        // Double-checked locking: the volatile field lets the outer check skip the lock once the
        // instance exists, and the inner check stops two threads that both saw null from building
        // two managers.
        if (null == instance) {
            synchronized (BluetoothLeManager.class) {
                if (null == instance) {
                    instance = new BluetoothLeManager();
                }
            }
        }
        // Unchecked cast: the same object is returned whatever T the caller infers.
        return (BluetoothLeManager<T>) instance;
    }

    /**
     * Lazily creates default Options (10000 for connect and scan, 1000 for send, both flags true)
     * and returns that same object on later calls.
     */
    public static BluetoothLeManager.Options options() {
        if (null == options) {
            options = new BluetoothLeManager.Options();
        }
        return options;
    }


    /**
     * 初始化
     *
     * @param context
     * @param options
     */
    public boolean init(Context context, BluetoothLeManager.Options options) {
        // A null argument falls back to the existing or default static options, so init(context,
        // null) still configures everything.
        BluetoothLeManager.options = options != null ? options : options();
        // The logger is set up before the proxy and the service binding, which both receive the
        // same static options.
        L.init(BluetoothLeManager.options);
        RequestProxy requestProxy = RequestProxy.instance;
        // bindProxy's result is cast to RequestLisenter; every scan, connect and command call
        // below goes through this proxy rather than RequestImpl directly.
        requestLisenter = (RequestLisenter) requestProxy.bindProxy(context, RequestImpl.getInstance(BluetoothLeManager.options));
        // The return value only says whether binding was requested; the service itself arrives
        // later in onServiceConnected.
        boolean result = instance.bindService(context);
        L.w(TAG, "bind service result is" + result);
        return result;
    }

    /**
     * 判断是否支持BLE蓝牙设备
     *
     * @param context
     */
    public boolean isSupportBle(Context context) {
        // Both conditions are needed: an adapter must exist and the package manager must report
        // the BLE feature.
        if (mBluetoothAdapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        }
        return false;
    }

    /**
     * 绑定服务
     */
    public final boolean bindService(Context context) {
        Intent service = new Intent(context, BluetoothLeService.class);
        boolean result = false;
        if (context != null) {
            // A null context skips binding and leaves result false, which then takes the failure
            // branch below.
            result = context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (result) {
            L.i(TAG, "service bind succseed!!!");
        } else if (options.isThrowBleException()) {
            try {
                throw new BleServiceException("Bluetooth service binding failed," +
                        "Please check whether the service is registered in the manifest file!");
            } catch (BleServiceException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 开始扫描设备
     *
     * @param callback
     */
    public void startScan(BleScanCallback<T> callback) {
        requestLisenter.startScan(callback);
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        requestLisenter.stopScan();
    }

    /**
     * 开始连接指定MAC地址的设备
     *
     * @param address
     * @param connectCallback
     */
    public void connect(String address, BleConnectCallback<T> connectCallback) {
        requestLisenter.connect(address, connectCallback);
    }

    /**
     * 连接
     *
     * @param bleDevice
     * @param connectCallback
     */
    public void connect(T bleDevice, BleConnectCallback<T> connectCallback) {
        requestLisenter.connect(bleDevice, connectCallback);
    }

    /**
     * 获取连接的蓝牙设备
     *
     * @return BleDevice
     */
    public T getBleDevice() {
        // Looks up the ConnectRequest registered in Rproxy; if none is registered the method
        // returns null instead of a device.
        ConnectRequest connectRequest = (ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class);
        if (connectRequest != null) {
            return (T) connectRequest.getBleDevice();
        }
        return null;
    }

    /**
     * 获取连接的蓝牙设备
     *
     * @return BleDevice
     */
    public T getBleDevice(BluetoothDevice device) {
        // Same lookup as above, but maps a platform BluetoothDevice to the library's device
        // object.
        ConnectRequest connectRequest = (ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class);
        if (connectRequest != null) {
            return (T) connectRequest.getBleDevice(device);
        }
        return null;
    }

    /**
     * 某个设备是否连接成功
     */
    public boolean isBleConnect() {
        // Asks the request layer about the device the service currently holds; false whenever the
        // service is not bound yet.
        if (mBluetoothLeService != null) {
            return requestLisenter.isConnect(mBluetoothLeService.getDevice());
        }
        return false;
    }

    /**
     * 判断蓝牙适配器是否已打开
     */
    public boolean isBleEnable() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * 设置MTU传输长度
     *
     * @param mtu
     */
    public boolean setMTU(int mtu) {
        if (mBluetoothLeService != null) {
            return mBluetoothLeService.setMtu(mtu);
        }
        return false;
    }

    public void startNotify(T bleDevice, NotifyCallback<T> notifyCallback) {
        requestLisenter.notify(bleDevice, notifyCallback);
    }

    /**
     * 判断是否正在扫描
     */
    public boolean isScanning() {
        // Reads the scanning flag from the ScanRequest registered in Rproxy.
        ScanRequest scanRequest = (ScanRequest) Rproxy.s_instance.getRequest(ScanRequest.class);
        return scanRequest.isScanning();
    }

    /**
     * 断开连接
     */
    public void disConnect2() {
        // Routes the disconnect through the request layer for the service's current device, while
        // disConnect below calls the service directly.
        if (mBluetoothLeService != null) {
            requestLisenter.disconnect(mBluetoothLeService.getDevice());
        }
    }

    /**
     * 对外关闭连接
     */
    public boolean disConnect() {
        // Requires a bound service, an enabled adapter and a live connection; true means the
        // disconnect was requested, not that it has completed.
        if (mBluetoothLeService != null && isBleEnable() && isBleConnect()) {
            mBluetoothLeService.disconnect();
            return true;
        }
        return false;
    }

    /**
     * 关闭服务
     */
    public void unService(Context context) {
        if (context != null && mBluetoothLeService != null) {
            // The field is cleared by hand because onServiceDisconnected does not fire after a
            // normal unbind.
            context.unbindService(serviceConnection);
            mBluetoothLeService = null;
        }
    }

    /**
     * 关闭蓝牙
     */
    public boolean turnOffBlueTooth() {
        // Returns true when the adapter is already off or disable() accepted the request;
        // disable() only starts the shutdown, so the adapter may still be on at return.
        if (!mBluetoothAdapter.isEnabled() || mBluetoothAdapter.disable()) {//true or 蓝牙未开启
            return true;
        } else {// false or 蓝牙开启中
            return false;
        }
    }

    /**
     * 如果蓝牙未开启 开启蓝牙(无提示)
     */
    public boolean turnOnBlueToothNo() {
        // False here covers both "already on" and "enable() refused", so false does not by itself
        // mean failure.
        if (!isBleEnable()) {
            //蓝牙未开启  直接开启
            return mBluetoothAdapter.enable();
        } else {
            //蓝牙已开启
            return false;
        }
    }

    /**
     * 打开蓝牙
     */
    public void turnOnBlueTooth(Activity activity, int requestCode) {
        if (!isBleEnable()) {
            // The system dialog's result comes back to the activity's onActivityResult with the
            // given requestCode; nothing happens if Bluetooth is already on.
            Intent enableBtIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, requestCode);
        }
    }

    public Object getLocker() {
        return locker;
    }

    public BluetoothLeService getBleService() {
        return mBluetoothLeService;
    }

    public void sendTextDate(final TestCallback<T> testCallback) {
        // Forwarded without a service check or a target device.
        requestLisenter.sendTestDate(
                testCallback);
    }

    /**
     * 读取设备信息
     *
     * @param deviceInfoCallback
     */
    public void readDeviceInfo(DeviceInfoCallback<T> deviceInfoCallback) {
        // Like most command methods, this forwards only when the service is bound; otherwise it
        // returns silently and the callback is never invoked.
        if (null != mBluetoothLeService) {
            requestLisenter.getDeviceInfo(mBluetoothLeService.getDevice(), deviceInfoCallback);
        }
    }

    /**
     * 读取设备类型号
     *
     * @param readCallback
     */
    public void readDeviceType(ReadDeviceInfoCallback readCallback) {
        if (null != mBluetoothLeService) {
            // Only the service check is used here; the request layer is not passed a device.
            requestLisenter.getDeviceType(readCallback);
        }
    }

    /**
     * 读取设备版本号
     *
     * @param readCallback
     */
    public void readDeviceFirmwareRevision(ReadDeviceInfoCallback readCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.getDeviceFirmwareRevision(readCallback);
        }
    }

    /**
     * 读取设备软件版本号
     */
    public void readDeviceSoftwareRevision(ReadDeviceInfoCallback readCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.getDeviceSoftwareRevision(readCallback);
        }
    }

    /**
     * 读取设备信息
     */
    public String getDeviceInfoBase() {
        // Forwarded without a service check, so it relies only on init having run.
        return requestLisenter.getDeviceInfoBase();
    }

    public void synchroBrushScheme(List<BrushSchemeStep> brushSchemeSteps, SendProjectCallback sendProjectCallback) {
        if (null != mBluetoothLeService) {
            // The list variant hands scheme steps to the request layer; the byte[][] overload
            // below sends packets the caller has already encoded.
            requestLisenter.brushScheme(mBluetoothLeService.getDevice(), brushSchemeSteps, sendProjectCallback);
        }
    }

    /**
     * 使用byte 数组发送刷牙方案数据包
     *
     * @param data
     * @param sendProjectCallback
     */
    public void synchroBrushScheme(byte[][] data, SendProjectCallback sendProjectCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.brushScheme(mBluetoothLeService.getDevice(), data, sendProjectCallback);
        }
    }


    public void setChildLed(int childId, String content, final SendLedAnimationCallback sendLedAnimationCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setChildLedAnimation(mBluetoothLeService.getDevice(), childId, content, sendLedAnimationCallback);
        }
    }

    public void setChildMusic(int musicId, ChildMusicCallback<T> childMusicCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setChildMusic(mBluetoothLeService.getDevice(), musicId, childMusicCallback);
        }
    }

    public void setBindingSuccess(boolean isBinding, BindingSuccessCallback<T> bindingSuccessCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setBindingSuccess(mBluetoothLeService.getDevice(), isBinding, bindingSuccessCallback);
        }
    }

    public void readBatteryLevel(ReadBatteryCallback<T> readBatteryCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.readBatteryLevel(mBluetoothLeService.getDevice(), readBatteryCallback);
        }
    }

    public void readBrushDate(ReadBrushDataCallback<T> readBrushDateCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.readBrushDate(mBluetoothLeService.getDevice(), readBrushDateCallback);
        }
    }

    public void clearBurshDate(ClearDataCallback<T> clearDataCallback) {
        // Unlike the neighbouring commands, this clear is forwarded without a service check and
        // without a device.
        requestLisenter.clearBurshDate(clearDataCallback);
    }

    public void otaUpgrade(String url, OtaUpgradeCallback<T> otaUpgradeCallback) {
        if (null != mBluetoothLeService) {
            // The service's current device is the upgrade target; the URL is passed through
            // unchanged.
            requestLisenter.otaUpgrade(mBluetoothLeService.getDevice(), url, otaUpgradeCallback);
        }
    }

    public void getTotalPoint(TotalPointCallback<T> totalPointCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.getTotalPoint(mBluetoothLeService.getDevice(), totalPointCallback);
        }
    }

    public void setDurationBrushHead(ClearHeadDataCallback<T> clearHeadDataCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setDurationBrushHead(mBluetoothLeService.getDevice(), clearHeadDataCallback);
        }
    }

    public void setAreaRemind(boolean isOpenOrder, AreaRemindCallback<T> areaRemindCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setAreaRemind(mBluetoothLeService.getDevice(), isOpenOrder, areaRemindCallback);
        }
    }

    public void setBrushHeadMaxTime(int secondCount, BrushHeadMaxTimeCallback<T> brushHeadMaxTimeCallback) {
        if (null != mBluetoothLeService) {
            // The count is forwarded as given; no range check happens here.
            requestLisenter.setBrushHeadMaxTime(mBluetoothLeService.getDevice(), secondCount, brushHeadMaxTimeCallback);
        }
    }

    public void calibrationTime(CalibrationTimeCallback<T> calibrationTimeCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.calibrationTime(mBluetoothLeService.getDevice(), calibrationTimeCallback);
        }
    }


    public void setUserInfo(String customName, int headSize, UserInfoCallback<T> userInfoCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setUserInfo(mBluetoothLeService.getDevice(), customName, headSize, userInfoCallback);
        }
    }

    public void setOverPressure(boolean isOpenOrder, OverPressureCallback<T> overPressureCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setOverPressure(mBluetoothLeService.getDevice(), isOpenOrder, overPressureCallback);
        }
    }

    public void setBrushPattern(boolean isMildWhitening, BrushPatternCallback<T> brushPatternCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setBrushPattern(mBluetoothLeService.getDevice(), isMildWhitening, brushPatternCallback);
        }
    }

    public void setDeviceVoice(boolean silence, int volume, DeviceVoiceStatusCallback<T> deviceVoiceStatusCallback) {
        if (null != mBluetoothLeService) {
            // Silence flag and volume are both forwarded together, so a caller sets them in one
            // command.
            requestLisenter.setDeviceVoice(mBluetoothLeService.getDevice(), silence, volume, deviceVoiceStatusCallback);
        }
    }

    public void setDeviceVoiceLanguage(int languageVal, DeviceVoiceLanguageCallback<T> deviceVoiceLanguageCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setVoiceLanguage(mBluetoothLeService.getDevice(), languageVal, deviceVoiceLanguageCallback);
        }
    }


    public void putWeatherInfo(List<WeatherEntity> weatherEntityList, WeatherCallback<T> weatherCallback) {
        if (null != mBluetoothLeService) {
            // The whole list goes to the request layer in one call; an empty list is forwarded as
            // is.
            requestLisenter.setWeather(mBluetoothLeService.getDevice(), weatherEntityList, weatherCallback);
        }
    }

    public void setPreventSplash(boolean enable, PreventSplashCallback<T> preventSplashCallback) {
        if (null != mBluetoothLeService) {
            requestLisenter.setPreventSplash(mBluetoothLeService.getDevice(), enable, preventSplashCallback);
        }
    }

    /**
     * Only unbinds the service; the singleton, its options and requestLisenter stay in place for a
     * later init.
     */
    public void destory(Context context) {
        unService(context);
    }

    /**
     * 刷新缓存
     */
    public boolean refreshDeviceCache() {
        if (mBluetoothLeService != null) {
            // False when the service is unbound; otherwise the service's refresh result is
            // returned.
            return mBluetoothLeService.refreshGattCache();
        }
        return false;
    }

    /**
     * Mutable settings holder; most setters return this so calls can be chained from
     * BluetoothLeManager.options().
     */
    public static class Options {

        public boolean logBleExceptions = true;
        public boolean throwBleException = true;

        // 超时时间
        public int connectTimeout = 10000;

        // 消息发送超时
        public int sendTimeout = 1000;

        public boolean isLogBleExceptions() {
            return logBleExceptions;
        }

        public boolean isThrowBleException() {
            return throwBleException;
        }

        public int getScanPeriod() {
            // Returns the scanPeriod field declared further down, which defaults to 10000.
            return scanPeriod;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getSendTimeout() {
            return sendTimeout;
        }

        // 扫描超时时间
        public int scanPeriod = 10000;

        /**
         * Returns void, unlike the other setters, so it cannot sit inside a setter chain.
         */
        public void setSendTimeout(int sendTimeout) {
            this.sendTimeout = sendTimeout;
        }

        public Options setLogBleExceptions(boolean logBleExceptions) {
            this.logBleExceptions = logBleExceptions;
            return this;
        }

        public Options setThrowBleException(boolean throwBleException) {
            this.throwBleException = throwBleException;
            return this;
        }

        public Options setScanPeriod(int scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Options setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public BluetoothLeManager<BluetoothLeDevice> create(Context context) {
            // Delegates to the static create, which calls init with the static options() object,
            // not with this instance; settings made on a separately built Options reach init only
            // if it is that static object.
            return BluetoothLeManager.create(context);
        }


    }
}
