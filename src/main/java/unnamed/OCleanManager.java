/*
 * Keeps one process-wide controller for a Bluetooth LE toothbrush. It scans for the brush,
 * connects to it and binds it to the account through a server call. It pushes brushing schemes and
 * firmware to the brush and reads its battery, firmware revision, device info and brushing data.
 * Results go out mostly as named events posted through the application given to init, and partly
 * through callbacks supplied by the caller. init must run first, because it sets the application
 * reference and the main-thread handler that the events and the delayed steps rely on. A scan
 * connects by itself when it sees the stored bound address, and each successful connection first
 * pushes a scheme: the one from a pending bind result, or else the default scheme.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.oclean.OCleanScanItemsDialog;
import cn.fenvatec.yixuan.result.BindOCleanDeviceResult;
import cn.fenvatec.yixuan.result.DeviceVersionResult;
import cn.fenvatec.yixuan.result.SchemeListResult;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.callback.BleConnectCallback;
import com.cyrivo.blelibrary.callback.BleScanCallback;
import com.cyrivo.blelibrary.callback.command.CalibrationTimeCallback;
import com.cyrivo.blelibrary.callback.command.ClearDataCallback;
import com.cyrivo.blelibrary.callback.command.ClearHeadDataCallback;
import com.cyrivo.blelibrary.callback.command.DeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.OtaUpgradeCallback;
import com.cyrivo.blelibrary.callback.command.ReadBatteryCallback;
import com.cyrivo.blelibrary.callback.command.ReadBrushDataCallback;
import com.cyrivo.blelibrary.callback.command.ReadDeviceInfoCallback;
import com.cyrivo.blelibrary.callback.command.SendProjectCallback;
import com.cyrivo.blelibrary.entity.BrushSchemeStep;
import com.cyrivo.blelibrary.entity.DeviceInfoEntity;
import com.cyrivo.blelibrary.exception.BleException;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseApplication;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class OCleanManager {
    /**
     * Private, so the one instance held by InstanceHolder is the only one.
     */
    private OCleanManager() {
    }

    /**
     * Returns the same instance on every call. The holder class is first loaded here, so the
     * instance is created lazily, and the JVM's class initialization makes that creation
     * thread-safe.
     */
    public static OCleanManager getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        private static final OCleanManager instance = new OCleanManager();
    }

    /**
     * Main-thread handler created by init. calibrateTimeDelayed, readOCleanDataDelayed and every
     * step of the read chain post through it, so they need init to have run.
     */
    Handler handler;
    /**
     * Soft reference. Every notify method, startScan and isBleSupported check for a cleared or
     * never-set application and then do nothing or report failure.
     */
    private SoftReference<BaseApplication> applicationRef;
    /**
     * Set by startScan and read by deviceSelectListener, which passes the activity to bindDevice.
     * If the reference has been cleared, bindDevice returns without sending a request.
     */
    private SoftReference<BaseActivity> activityRef;
    /**
     * Scheme pushed after a connection that had no pending bind result. When it is null, nothing
     * is pushed.
     */
    private SchemeListResult.Scheme defaultScheme;
    /**
     * Devices seen by the current scan, one per address. A new list replaces it on each scan, and
     * it is guarded by the manager's locker together with scannedAddresses.
     */
    private List<BluetoothLeDevice> scannedDevices;
    /**
     * Addresses of scannedDevices in the same order, used only for the duplicate check.
     */
    private List<String> scannedAddresses;
    /**
     * Bind response waiting for the next connection. syncSchemeToDevice consumes it and clears it
     * on its first call after the bind.
     */
    private BindOCleanDeviceResult bindResult;
    /**
     * Scan list dialog currently shown, or null once it is dismissed or replaced.
     */
    private OCleanScanItemsDialog scanDialog;

    /**
     * While scanning or connecting is set, startScan returns true without starting anything. While
     * syncing or upgrading is set, a second sync or upgrade is reported as busy.
     */
    private boolean scanning;
    private boolean connecting;
    private boolean syncing;
    private boolean upgrading;
    /**
     * Last progress value forwarded to the upgrade callback. It is reset to -1 before each upgrade
     * so that the first value reported, even 0, gets through.
     */
    private int upgradeProgress;

    /**
     * Cached results of the device reads. They stay empty or null until read, and resetState puts
     * them back. When the link drops mid-chain, the read chain reports these cached values
     * instead.
     */
    private String deviceBaseInfo = "";
    DeviceInfoEntity deviceInfo;
    String brushData = "";
    String schemeNumber = "";
    private String batteryLevel = "";
    private String firmwareRevision = "";

    /**
     * Sets the application reference, the handler and the flags even when BLE is unsupported. Only
     * the library options are skipped, and a long toast centered on screen tells the user.
     */
    public void init(BaseApplication application) {
        applicationRef = new SoftReference<>(application);
        handler = new Handler(Looper.getMainLooper());

        scanning = false;
        connecting = false;
        syncing = false;

        // 检查BLE支持
        if (BluetoothLeManager.getInstance().isSupportBle(application.getApplicationContext())) {
            initBle();
        } else {
            Toast toast = Toast.makeText(application, R.string.tip_not_support_ble, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Stops any scan, drops the link and clears the cached reads. Unlike disconnectAndClear, it
     * keeps the stored binding and posts no event.
     */
    public void release() {
        stopScan();
        disconnect();
        resetState();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * True only when the library reports a live link. It does not check whether that link is to
     * the bound brush.
     */
    public boolean isConnected() {
        BluetoothLeManager manager = getBluetoothManager();
        return manager != null && manager.isBleConnect();
    }

    /**
     * Returns null both when the manager holds no device and when its device is not connected.
     */
    public BluetoothLeDevice getConnectedDevice() {
        BluetoothLeManager manager = getBluetoothManager();
        BluetoothLeDevice device = manager == null ? null : manager.getBleDevice();
        if (device != null && device.isConnected()) {
            return device;
        }
        return null;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Ready means BLE is supported and a bound address is stored. It says nothing about a live
     * connection, and passing false means no event is posted.
     */
    public boolean isDeviceReady() {
        return tryAutoConnect(false);
    }

    /**
     * Starts no connection. It computes the same readiness as isDeviceReady, and when
     * fromBindResult is true and the brush is ready it posts HasBind with the stored address. A
     * null or empty stored address makes it false.
     */
    public boolean tryAutoConnect(boolean fromBindResult) {
        String address = SP.getInstance().getBindDeviceAddress();
        // isBleSupported needs the application reference, so before init this is always false.
        boolean ready = isBleSupported() && !TextUtils.isEmpty(address);
        if (fromBindResult && ready) {
            notifyHasBind(address);
        }
        return ready;
    }

    /**
     * Unbinds locally: drops the link, blanks the stored name, address and mid, clears the cached
     * reads and posts Unbind. With the address blank, later scans no longer connect by themselves
     * and isDeviceReady turns false.
     */
    public void disconnectAndClear() {
        BluetoothLeManager manager = getBluetoothManager();
        if (manager != null) {
            manager.disConnect();
        }
        SP.getInstance().setBindDeviceName("");
        SP.getInstance().setBindDeviceAddress("");
        SP.getInstance().setBindDeviceMid("");
        resetState();
        notifyUnbind();
    }

    /**
     * The reset event is posted at once, whether or not a device is connected and before any
     * answer arrives. The command's result only reaches the log.
     */
    public void resetBrushHead() {
        // The brush's own head counters start again too.
        if (getBluetoothManager().isBleConnect()) {
            getBluetoothManager().setDurationBrushHead(new ClearHeadDataCallback<BluetoothLeDevice>() {
                @Override
                public void onResponse(BluetoothLeDevice device, boolean success, BleException exception) {
                    BuildInfo.logDebug("OClean", "reset brush head: " + success);
                }
            });
        }
        notifyBrushHeadReset();
    }

    /**
     * Forwards the event to the scan dialog while one is shown. Otherwise the event is dropped.
     */
    public void sendToScanDialog(String event, Bundle data) {
        if (scanDialog != null) {
            scanDialog.onBleScanEvent(event, data);
        }
    }

    /**
     * Clears only the cached device values. The scan, connect, sync and upgrade flags and any
     * pending bindResult stay as they are.
     */
    private void resetState() {
        deviceBaseInfo = "";
        deviceInfo = null;
        batteryLevel = "";
        brushData = "";
        firmwareRevision = "";
        schemeNumber = "";
    }

    /**
     * Configures the library: failures are logged and thrown as BleException, a connect attempt
     * times out after 10000 ms and a scan runs for 12000 ms. Without a live application reference,
     * nothing is configured.
     */
    private void initBle() {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) {
            return;
        }
        BluetoothLeManager.options()
                .setLogBleExceptions(true)
                .setThrowBleException(true)
                .setConnectTimeout(10 * 1000)
                .setScanPeriod(12 * 1000)
                .create(application.getApplicationContext());
        BuildInfo.logDebug("OClean", "###### OClean init completed. ######");
    }

    // 获取OClean蓝牙管理器
    public BluetoothLeManager getBluetoothManager() {
        return BluetoothLeManager.getInstance();
    }

    /**
     * Returns a snapshot, so callers can iterate while the scan callback keeps adding. The copy is
     * taken under the same lock that handleScanResult adds under. Null means no scan has started
     * since the instance was created.
     */
    public List<BluetoothLeDevice> getDevicesCopy() {
        if (scannedDevices == null) return null;
        BluetoothLeManager manager = getBluetoothManager();
        List<BluetoothLeDevice> list;
        if (manager == null) {
            list = new LinkedList<>(scannedDevices);
        } else {
            synchronized (manager.getLocker()) {
                list = new LinkedList<>(scannedDevices);
            }
        }
        return list;
    }

    /**
     * False both before the first scan and while the current scan has found nothing.
     */
    public boolean hasScannedDevices() {
        return scannedDevices != null && scannedDevices.size() > 0;
    }

    /**
     * False when init has not run or the application reference was cleared, even on hardware that
     * supports BLE.
     */
    public boolean isBleSupported() {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return false;
        BluetoothLeManager manager = getBluetoothManager();
        return manager != null
                && manager.isSupportBle(application.getApplicationContext());
    }

    public void setDefaultScheme(SchemeListResult.Scheme scheme) {
        defaultScheme = scheme;
    }

    /**
     * dismissAllowingStateLoss lets the dismissal go through even after the activity's state has
     * been saved. The field is cleared here as well as in the dismiss listener.
     */
    public void dismissScanDialog() {
        if (scanDialog != null) {
            scanDialog.dismissAllowingStateLoss();
            scanDialog = null;
        }
    }

    /**
     * Shows a fresh dialog whenever startScan returns true. That includes the cases where a scan
     * or connect was already running and where a device was already connected. Any older dialog is
     * dismissed first, so only one is shown.
     */
    public boolean startScanAndShowDialog(BaseActivity activity, boolean showDialog) {
        boolean scanned = getInstance().startScan(activity);
        if (scanned && showDialog) {
            dismissScanDialog();
            scanDialog = new OCleanScanItemsDialog();
            final OCleanScanItemsDialog shownDialog = scanDialog;
            scanDialog.setOnBluetoothLeDeviceSelectListener(deviceSelectListener);
            // Clearing the field on dismiss stops sendToScanDialog from reaching a closed dialog;
            // a dialog dismissed after a newer one was shown leaves the field to the newer one.
            scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (scanDialog == shownDialog) scanDialog = null;
                }
            });
            scanDialog.show(activity.getSupportFragmentManager(), "OCleanScanItemsDialog");
        }
        return scanned;
    }

    /**
     * True when a scan is running or has just started, or when a device is already connected.
     * False when nothing could start, including when Bluetooth is off and the user has just been
     * asked to turn it on; in that case the caller has to try again later.
     */
    public boolean startScan(BaseActivity activity) {
        // A repeated call during a scan or connect counts as success and starts nothing new.
        if (scanning || connecting) {
            BuildInfo.logDebug("OClean", "startScanOClean: " + scanning + ", " + connecting);
            return true;
        }

        if (activity == null) {
            return false;
        }

        // 检查权限
        if (!PermissionUtils.checkLocationPermission(new PermissionRequester(activity))) {
            return false;
        }
        
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) {
            return false;
        }

        // Remembered for deviceSelectListener, which binds the picked device through this
        // activity.
        activityRef = new SoftReference<>(activity);
        BluetoothLeManager manager = getBluetoothManager();
        if (manager == null) {
            return false;
        }
        if (!manager.isSupportBle(application.getApplicationContext())) {
            activity.toast(activity.getString(R.string.tip_not_support_ble));
            return false;
        }
        if (!manager.isBleEnable()) {
            // The library is asked to prompt for Bluetooth with request code 1089. The scan itself
            // is not started on this call.
            manager.turnOnBlueTooth(activity, 1089);
            return false;
        }
        // With a link already up, no scan runs. The connected device gets the scheme sync and then
        // a Connected event with AutoConnect true, as if the scan had found it.
        if (manager.isBleConnect()) {
            final BluetoothLeDevice connectedDevice = manager.getBleDevice();
            if (connectedDevice != null && connectedDevice.isConnected()) {
                syncSchemeThen(new Runnable() {
                    @Override
                    public void run() {
                        notifyConnected(true, connectedDevice);
                    }
                });
            }
            return true;
        }

        // Each scan starts with empty lists, so devices from an earlier scan are not listed again.
        manager.refreshDeviceCache();
        scannedDevices = new LinkedList<>();
        scannedAddresses = new LinkedList<>();

        // Set before the library call, so a call that arrives before onStart fires still sees a
        // running scan.
        scanning = true;
        manager.startScan(new BleScanCallback() {

            @Override
            public void onLeScan(Object object, int rssi, byte[] scanRecord) {
                handleScanResult((BluetoothLeDevice) object, rssi, scanRecord);
            }

            @Override
            public void onStart() {
                scanning = true;
                notifyScanStart();
            }

            @Override
            public void onStop() {
                scanning = false;
                // If the manager's device is still connecting when the scan stops, the stop event
                // is withheld and the connect events report the outcome instead. The local
                // connecting hides the field here and is not written back.
                BluetoothLeDevice device = manager.getBleDevice();
                boolean connecting = device != null && device.isConnectting();
                if (!connecting) {
                    notifyScanStop(device);
                }
            }

            // Each address is added once under the manager's lock, but DeviceFound is posted for
            // every result, duplicates included. A result matching the stored bound address is
            // connected with AutoConnect true, and the scan is then stopped. A blank stored
            // address never matches, because the device address must be non-empty and equal to it.
            public void handleScanResult(BluetoothLeDevice device, int rssi, byte[] scanRecord) {
                synchronized (manager.getLocker()) {
                    if (!scannedAddresses.contains(device.getBleAddress())) {
                        scannedDevices.add(device);
                        scannedAddresses.add(device.getBleAddress());
                    }
                }
                notifyDeviceFound(device);

                String bindAddress = SP.getInstance().getBindDeviceAddress();
                String deviceAddress = device.getBleAddress();
                if (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(bindAddress)) {
                    connect(true, device);
                    stopScan();
                }
            }
        });
        return true;
    }

    public void stopScan() {
        BluetoothLeManager manager = getBluetoothManager();
        if (manager != null) {
            manager.stopScan();
        }
    }

    /**
     * Drops the link only. The stored binding and the cached values stay.
     */
    public void disconnect() {
        BluetoothLeManager manager = getBluetoothManager();
        if (manager != null) {
            boolean disConnected = manager.disConnect();
            BuildInfo.logDebug("YLYixuanApplication", "OClean disConnect: " + disConnected);
        }
    }

    /**
     * Connect for a device the user picked, reported with AutoConnect false.
     */
    public boolean connectDevice(BluetoothLeDevice device) {
        return connect(false, device);
    }

    /**
     * scanned only sets the AutoConnect label on the events and does not change how the link is
     * made. Returns false only for a null device or a missing manager; true means an attempt
     * started or a link already exists.
     */
    private boolean connect(final boolean scanned, final BluetoothLeDevice device) {
        if (device == null) {
            return false;
        }
        BluetoothLeManager manager = getBluetoothManager();
        if (manager == null) {
            return false;
        }
        // With any link already up, the given device is not connected. The device already linked
        // gets the scheme sync and the Connected event instead, even if it is a different one.
        if (manager.isBleConnect()) {
            final BluetoothLeDevice connectedDevice = manager.getBleDevice();
            if (connectedDevice != null && connectedDevice.isConnected()) {
                syncSchemeThen(new Runnable() {
                    @Override
                    public void run() {
                        notifyConnected(scanned, connectedDevice);
                    }
                });
            }
            return true;
        }
        // The start event is posted before the flag is set and before the library call, so
        // listeners see the start ahead of any outcome.
        notifyConnectStart(scanned, device);
        connecting = true;
        manager.connect(device, new BleConnectCallback() {

            @Override
            public void onAuthenticationFailed(Object object) {
                handleAuthFailed((BluetoothLeDevice) object);
            }

            @Override
            public void onConnectException(Object object, int i) {
                handleConnectError((BluetoothLeDevice) object, i);
            }

            @Override
            public void onConnectTimeOut(Object object) {
                handleTimeout((BluetoothLeDevice) object);
            }

            @Override
            public void onConnectionChanged(Object object) {
                handleConnected((BluetoothLeDevice) object);
            }

            // Each outcome clears connecting first, so startScan works again afterwards. A change
            // that leaves the device connected leads to the scheme sync and then Connected. A
            // change that leaves it unconnected or missing is posted as ConnectChanged.
            public void handleConnected(final BluetoothLeDevice d) {
                connecting = false;
                if (d != null && d.isConnected()) {
                    syncSchemeThen(new Runnable() {
                        @Override
                        public void run() {
                            notifyConnected(scanned, d);
                        }
                    });
                    return;
                }
                notifyConnectChanged(scanned, d);
            }

            // Authentication failure, connect exception and timeout are all posted the same way,
            // as ConnectFail with the same AutoConnect label.
            public void handleAuthFailed(BluetoothLeDevice d) {
                connecting = false;
                notifyConnectFail(scanned, d);
            }

            public void handleConnectError(BluetoothLeDevice d, int errorCode) {
                connecting = false;
                notifyConnectFail(scanned, d);
            }

            public void handleTimeout(BluetoothLeDevice d) {
                connecting = false;
                notifyConnectFail(scanned, d);
            }


        });
        return true;
    }

    /**
     * Uses the pending bind result when there is one. Otherwise syncSchemeToDevice has already run
     * the runnable, so Connected is posted before the default scheme is pushed, and that push
     * reports to no one.
     */
    private void syncSchemeThen(Runnable runnable) {
        if (!syncSchemeToDevice(runnable)) {
            syncDefaultScheme();
        }
    }

    /**
     * Returns true only when a bind result was pending. On that path the runnable runs after sync
     * completes, fails or finds another sync running, after a brush-data clear when the server
     * asked for one.
     */
    private boolean syncSchemeToDevice(final Runnable runnable) {
        final boolean synced;
        if (bindResult != null) {
            synced = true;
            // Scheme and clear flag are read out now, because bindResult is cleared below before
            // the asynchronous sync callbacks fire.
            final SchemeListResult.Scheme scheme = bindResult.getScheme();
            final boolean clear = bindResult.isClearBrushData();
            SchemeSyncCallback done = new SchemeSyncCallback() {
                @Override
                public void onSyncStart() {
                }

                @Override
                public void onSyncComplete() {
                    if (clear) {
                        getInstance().clearBrushData(runnable);
                    } else {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                    BuildInfo.logDebug("OClean", "syncSchemeToOCleanDevice: ------ Completed.");
                }

                @Override
                public void onSyncError() {
                    // The clear still runs after a failed sync, so a server request to wipe brush
                    // data is kept even when the scheme did not reach the brush.
                    if (clear) {
                        getInstance().clearBrushData(runnable);
                    } else {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                    BuildInfo.logDebug("OClean", "syncSchemeToOCleanDevice: ++++++ Error.");
                }

                // Another sync running counts as this one failing, so the runnable still runs.
                @Override
                public void onSyncBusy() {
                    onSyncError();
                }
            };
            // syncScheme answers nothing for a scheme without steps, so that one fails here.
            if (scheme.getDetail() == null || scheme.getDetail().isEmpty()) done.onSyncError();
            else getInstance().syncScheme(scheme, done);
        } else {
            synced = false;
            if (runnable != null) {
                runnable.run();
            }
        }
        // Cleared on every path, so a bind's scheme is pushed on at most one connection. Later
        // connections fall back to the default scheme.
        bindResult = null;
        return synced;
    }

    /**
     * Pushed without a callback, so busy, error and success all go unreported. syncScheme also
     * returns silently when there is nothing it can push.
     */
    private void syncDefaultScheme() {
        BuildInfo.logDebug("OClean", "checkSyncDefaultSchemeInConnected: " + (defaultScheme == null ? "null" : defaultScheme.toString()));
        if (defaultScheme != null) {
            getInstance().syncScheme(defaultScheme, null);
        }
    }

    /**
     * A delay of zero or less calibrates at once on the calling thread. Otherwise the call runs
     * later on the main thread through the handler set by init.
     */
    public void calibrateTimeDelayed(final long delayed, final CalibrationTimeCallback<BluetoothLeDevice> callback) {
        if (delayed <= 0L) {
            calibrateTime(callback);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    calibrateTime(callback);
                }
            }, delayed);
        }
    }

    /**
     * Returns without calling back when there is no manager. Otherwise the result is logged and
     * passed unchanged to the caller's callback, if there is one.
     */
    public void calibrateTime(final CalibrationTimeCallback<BluetoothLeDevice> callback) {
        BluetoothLeManager manager = getBluetoothManager();
        if (manager == null) return;
        manager.calibrationTime(new CalibrationTimeCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice object, boolean result, BleException bleException) {
                BuildInfo.logDebug("YLYixuanApplication", "OClean Calibration Time: " + result);
                if (callback != null) {
                    callback.onResponse(object, result, bleException);
                }
            }
        });
    }

    /**
     * When busy, the callback gets onSyncBusy on the main thread. The other early returns fire no
     * callback at all: no scheme, no steps, no link, no bound address or BLE support, or no
     * connected device. Otherwise onSyncStart is followed by either onSyncComplete or onSyncError,
     * each posted to the main thread.
     */
    public void syncScheme(final SchemeListResult.Scheme scheme, final SchemeSyncCallback callback) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        if (syncing) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onSyncBusy();
                }
            });
            return;
        }
        if (scheme == null) return;
        List<SchemeListResult.SchemeStep> stepList = scheme.getDetail();
        if (stepList == null || stepList.size() <= 0) return;
        final BluetoothLeManager manager = getBluetoothManager();
        if (manager == null || !manager.isBleConnect()) return;
        boolean deviceReady = getInstance().isDeviceReady();
        final BluetoothLeDevice connectedDevice = getInstance().getConnectedDevice();
        if (!deviceReady || connectedDevice == null) {
            return;
        }

        // Each server step becomes one device step carrying the scheme's pid, voice name "0", the
        // step's gear number and its time length. A scheme with three steps therefore sends a list
        // of three.
        final List<BrushSchemeStep> btScheme = new ArrayList<>();
        for (SchemeListResult.SchemeStep schemeStep : stepList) {
            BrushSchemeStep brushSchemeStep = new BrushSchemeStep();
            brushSchemeStep.setPnum(scheme.getPid());
            brushSchemeStep.setVoiceName("0");
            brushSchemeStep.setGears(schemeStep.getGearNum());
            brushSchemeStep.setTime(schemeStep.getTimeLen());
            btScheme.add(brushSchemeStep);
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSyncStart();
            }
        });
        // Set only after every check has passed, so an early return never leaves the flag set.
        syncing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker waits 2000 ms before sending and then checks the link again, since it
                // can drop during the wait. A lost link ends the sync as an error and clears the
                // flag.
                try {Thread.sleep(2000);} catch (InterruptedException ignored) {}
                if (!manager.isBleConnect()) {
                    syncing = false;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onSyncError();
                        }
                    });
                    return;
                }
                manager.synchroBrushScheme(btScheme,
                        new SendProjectCallback() {
                            @Override
                            public void onComplete() {
                                syncing = false;
                                // Only a completed sync updates the cached scheme number, which
                                // becomes the scheme's pid as text.
                                schemeNumber = String.valueOf(scheme.getPid());
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) callback.onSyncComplete();
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                syncing = false;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) callback.onSyncError();
                                    }
                                });
                            }
                        });
            }
        }).start();
    }

    /**
     * Same shape as syncScheme. Busy is reported; the other early returns (empty path, missing
     * file, no link, not ready, no connected device) call nothing. Otherwise start, progress and
     * then complete or error are posted to the main thread. Unlike syncScheme, there is no wait
     * before the library call.
     */
    public void upgradeFirmware(final String firmwarePath, final UpgradeCallback callback) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        if (upgrading) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onUpgradeBusy();
                }
            });
            return;
        }
        if (TextUtils.isEmpty(firmwarePath)) return;
        File f = new File(firmwarePath);
        if (!f.exists()) return;
        final BluetoothLeManager manager = getBluetoothManager();
        if (manager == null || !manager.isBleConnect()) return;
        boolean deviceReady = getInstance().isDeviceReady();
        final BluetoothLeDevice connectedDevice = getInstance().getConnectedDevice();
        if (!deviceReady || connectedDevice == null) {
            return;
        }

        upgrading = true;
        upgradeProgress = -1;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    upgrading = false;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onUpgradeError();
                        }
                    });
                    return;
                }
                manager.otaUpgrade(firmwarePath,
                        new OtaUpgradeCallback<BluetoothLeDevice>() {
                            @Override
                            public void onStart() {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) callback.onUpgradeStart();
                                    }
                                });
                            }

                            @Override
                            public void onUpgrading(final int progress) {
                                // Only changed values are forwarded: reports of 0, 0, 5, 5, 10
                                // reach the callback as 0, 5, 10.
                                if (upgradeProgress != progress) {
                                    upgradeProgress = progress;
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) callback.onUpgradeProgress(progress);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onComplete() {
                                upgrading = false;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) callback.onUpgradeComplete();
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                upgrading = false;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) callback.onUpgradeError();
                                    }
                                });
                            }
                        });
            }
        }).start();
    }

    /**
     * The runnable runs once in each case: at once when there is no manager, after the 2000 ms
     * wait if the link is down by then, or when the device answers the clear, whether or not the
     * clear worked.
     */
    public void clearBrushData(Runnable runnable) {
        BluetoothLeManager manager = getBluetoothManager();
        if (manager == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        clearBrushDataNow(runnable);
    }

    private void clearBrushDataNow(final Runnable runnable) {
        final BluetoothLeManager manager = getBluetoothManager();
        if (manager == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Waits 2000 ms on the main thread before clearing. The link is checked only after that
        // wait.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }
                manager.clearBurshDate(new ClearDataCallback<BluetoothLeDevice>() {
                    @Override
                    public void onResponse(BluetoothLeDevice object, boolean result, BleException bleException) {
                        BuildInfo.logDebug("YLYixuanApplication", "OClean Clear Brush Data: " + result);
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });
            }
        }, 2000);
    }

    /**
     * Once the address is stored, isDeviceReady turns true, and a running scan that sees the
     * address connects to it. A null device is ignored, and nothing is stored or posted.
     */
    public void saveBindDevice(BluetoothLeDevice device, String mid) {
        if (device == null) return;
        SP.getInstance().setBindDeviceName(device.getBleName());
        SP.getInstance().setBindDeviceAddress(device.getBleAddress());
        SP.getInstance().setBindDeviceMid(mid);
        notifyBind(device.getBleAddress());
    }

    /**
     * Asks the server to bind the brush by its address and name. The loading dialog is shown while
     * the request waits, and it is closed on success, on a server failure message, on an empty
     * result and on a request failure.
     */
    private void bindDevice(final BaseActivity activity, final BluetoothLeDevice device) {
        if (activity == null || device == null) return;
        Map<String, String> params = new HashMap<>();
        params.put("mac_address", device.getBleAddress());
        params.put("name", device.getBleName());
        activity.request(AppCBSApi.class, "bindOCleanDevice", params, new ApiCallback() {
            @Override
            public void onResponse(ApiRequest request, @Nullable Object result) {
                handleBindResult(request, (BindOCleanDeviceResult) result);
            }

            @Override
            public void onWaiting(ApiRequest request) {
                BuildInfo.logDebug("MainActivity", request.toString());
                activity.showSimpleLoadDialog();
            }

            @Override
            public void onRequest(ApiRequest request) {
                BuildInfo.logDebug("MainActivity", request.toString());
                activity.showSimpleLoadDialog();
            }

            public void handleBindResult(ApiRequest<BindOCleanDeviceResult> request, @Nullable BindOCleanDeviceResult result) {
                BuildInfo.logDebug("MainActivity", request.toString());
                if (result != null) {
                    if (result.isSuccess()) {
                        activity.closeSimpleLoadDialog();
                        // Set before connecting, so the connection's scheme sync pushes the
                        // server's scheme (and clears brush data if asked) instead of the default
                        // scheme.
                        bindResult = result;
                        getInstance().saveBindDevice(device, result.getMid());
                        // The connect is handed to the toast call as a runnable rather than
                        // started here. connectDevice returns false only for a null device or a
                        // missing manager, and that case shows its own tip.
                        activity.toast(result.getMsg(), new Runnable() {
                            @Override
                            public void run() {
                                if (!getInstance().connectDevice(device)) {
                                    activity.toast(activity.getString(R.string.tip_text_1));
                                }
                            }
                        });
                    } else {
                        activity.closeSimpleLoadDialog();
                        activity.toast(result.getMsg());
                    }
                } else {
                    // A missing result is treated the same as a network error.
                    activity.closeSimpleLoadDialog();
                    activity.toast(activity.getString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiRequest request, Throwable t) {
                BuildInfo.logDebug("MainActivity", request.toString());
                activity.closeSimpleLoadDialog();
                activity.toast(activity.getString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(ApiRequest request) {
                activity.toast(activity.getString(R.string.dialog_text_m2));
            }
        });
    }

    /**
     * Zero or negative delays start the read at once. Otherwise the read starts later on the main
     * thread.
     */
    public void readOCleanDataDelayed(final long delayed, final OCleanDataCallback callback) {
        if (delayed <= 0L) {
            getOCleanData(callback);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOCleanData(callback);
                }
            }, delayed);
        }
    }

    /**
     * Without a link, nothing is read and the callback is never called. Otherwise a full pass
     * runs: battery, firmware revision, device info, brush data, then base info. Each step starts
     * 500 ms after the previous one finishes, and each value is posted to the callback on the main
     * thread.
     */
    public void getOCleanData(final OCleanDataCallback callback) {
        final BluetoothLeManager manager = getBluetoothManager();
        if (manager == null) return;
        if (!manager.isBleConnect()) return;
        BuildInfo.logDebug("YLYixuanApplication", "OClean start read Data.");
        readBatteryThenData(manager, true, callback);
    }

    /**
     * Returns false, without any callback, when there is no link, no bound address or BLE support,
     * or no connected device. On true, the callback has already had onStart, and it later gets
     * onRevisionRead followed by the outcome of the server check.
     */
    public boolean checkFirmwareVersion(final BaseActivity activity, final RevisionCallback callback) {
        final BluetoothLeManager manager = getBluetoothManager();
        if (manager == null || !manager.isBleConnect())
            return false;
        boolean deviceReady = getInstance().isDeviceReady();
        final BluetoothLeDevice connectedDevice = getInstance().getConnectedDevice();
        if (!deviceReady || connectedDevice == null) {
            return false;
        }

        if (callback != null) {
            callback.onStart();
        }

        manager.readDeviceSoftwareRevision(new ReadDeviceInfoCallback<BluetoothLeDevice>() {
            @Override
            public void onResponse(BluetoothLeDevice object, boolean result, String data, BleException bleException) {
                BuildInfo.logDebug("YLYixuanApplication", "OClean read device revision: [" + result + "] " + data);
                // Only a value containing a dot is kept. Anything else, null included, becomes
                // empty, and the server check then fails before any request. For example, "1.0.3"
                // is sent, while "V103" is not.
                firmwareRevision = data != null && data.contains(".") ? data : "";
                notifyFirmwareRevision(firmwareRevision);

                if (callback != null) {
                    // Called straight from the library callback, not posted through the handler as
                    // the read chain's callbacks are.
                    callback.onRevisionRead(firmwareRevision);
                }

                checkRevisionOnServer(activity, firmwareRevision, callback);
            }
        });

        return true;
    }

    /**
     * Fails through the callback before any request when the activity is null or the revision is
     * empty. Otherwise each request outcome is passed to the callback unchanged.
     */
    private void checkRevisionOnServer(final BaseActivity activity, String revision, final RevisionCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onRevisionFailed(null, new Exception("Activity is null"));
            }
            return;
        }

        if (TextUtils.isEmpty(revision)) {
            if (callback != null) {
                callback.onRevisionFailed(null, new Exception("Revision is null"));
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("version_code", revision);
        activity.request(AppCBSApi.class, "checkOCleanRevision", params, new ApiCallback() {
            @Override
            public void onResponse(ApiRequest request, @Nullable Object result) {
                handleVersionResult(request, (DeviceVersionResult) result);
            }

            @Override
            public void onWaiting(ApiRequest request) {
                if (callback != null) {
                    callback.onRevisionWaiting(request);
                }
            }

            @Override
            public void onRequest(ApiRequest request) {
                if (callback != null) {
                    callback.onRevisionRequest(request);
                }
            }

            public void handleVersionResult(ApiRequest<DeviceVersionResult> request, @Nullable DeviceVersionResult result) {
                if (callback != null) {
                    callback.onRevisionChecked(request, result);
                }
            }

            @Override
            public void onFailure(ApiRequest request, Throwable t) {
                if (callback != null) {
                    callback.onRevisionFailed(request, t);
                }
            }

            @Override
            public void onNoNetwork(ApiRequest request) {
                if (callback != null) {
                    callback.onRevisionNoNetwork(request);
                }
            }
        });
    }

    /**
     * With deviceInfoBase true, the full chain goes on to the firmware step. With false, only the
     * battery is read and the chain stops; readBatteryIfNeeded uses this for its single retry. If
     * the link is down, the cached level is reported and the chain still moves on.
     */
    private void readBatteryThenData(final BluetoothLeManager manager, final boolean deviceInfoBase, final OCleanDataCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatteryLevel(batteryLevel);
                            }
                        });
                    }
                    if (deviceInfoBase) {
                        readFirmwareThenNext(manager, callback);
                    }
                    return;
                }
                manager.readBatteryLevel(new ReadBatteryCallback<BluetoothLeDevice>() {
                    @Override
                    public void onResponse(BluetoothLeDevice object, boolean result, String data) {
                        BuildInfo.logDebug("YLYixuanApplication", "OClean read battery level: [" + result + "] " + data);
                        // Stored even when result is false. readBatteryIfNeeded later uses this
                        // text to decide whether to read again.
                        batteryLevel = data;
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onBatteryLevel(batteryLevel);
                                }
                            });
                        }

                        if (deviceInfoBase) {
                            readFirmwareThenNext(manager, callback);
                        }
                    }
                });
            }
        }, 500);
    }

    /**
     * Reads the software revision 500 ms later, keeping only dotted values as checkFirmwareVersion
     * does. It then posts the revision event and callback and moves on to device info. If the link
     * is down, the cached revision is reported and the chain still continues.
     */
    private void readFirmwareThenNext(final BluetoothLeManager manager, final OCleanDataCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    notifyFirmwareRevision(firmwareRevision);
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFirmwareRevision(firmwareRevision);
                            }
                        });
                    }
                    readDeviceInfoStep(manager, callback);
                    return;
                }
                manager.readDeviceSoftwareRevision(new ReadDeviceInfoCallback<BluetoothLeDevice>() {
                    @Override
                    public void onResponse(BluetoothLeDevice object, boolean result, String data, BleException bleException) {
                        BuildInfo.logDebug("YLYixuanApplication", "OClean read device revision: [" + result + "] " + data);
                        firmwareRevision = data != null && data.contains(".") ? data : "";
                        notifyFirmwareRevision(firmwareRevision);
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFirmwareRevision(firmwareRevision);
                                }
                            });
                        }

                        readDeviceInfoStep(manager, callback);
                    }
                });
            }
        }, 500);
    }

    /**
     * Reads brush data 500 ms later, caches and reports it, then moves on to base info. If the
     * link is down, the cached text is reported and the chain still moves on.
     */
    private void readBrushDataStep(final BluetoothLeManager manager, final OCleanDataCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBrushData(brushData);
                            }
                        });
                    }
                    readBaseInfo(manager, callback);
                    return;
                }
                manager.readBrushDate(new ReadBrushDataCallback<BluetoothLeDevice>() {
                    @Override
                    public void onResponse(BluetoothLeDevice object, boolean result, String data) {
                        BuildInfo.logDebug("YLYixuanApplication", "OClean read brush data: [" + result + "] " + data);
                        brushData = data;
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onBrushData(brushData);
                                }
                            });
                        }
                        readBaseInfo(manager, callback);
                    }
                });
            }
        }, 500);
    }

    /**
     * Reads device info 500 ms later. The scheme number is derived from projectPnum, so 3 becomes
     * "3", and a null answer makes it empty. The scheme number event and the device info callback
     * follow, then the brush data step.
     */
    private void readDeviceInfoStep(final BluetoothLeManager manager, final OCleanDataCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    notifySchemeNum(schemeNumber);
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDeviceInfo(deviceInfo);
                            }
                        });
                    }
                    readBrushDataStep(manager, callback);
                    return;
                }
                manager.readDeviceInfo(new DeviceInfoCallback<BluetoothLeDevice>() {
                    @Override
                    public void onResponse(BluetoothLeDevice object, boolean result, DeviceInfoEntity data) {
                        BuildInfo.logDebug("YLYixuanApplication", "OClean read device info: [" + result + "] " + (data == null ? "null" : data.toString()));
                        deviceInfo = data;
                        schemeNumber = deviceInfo == null ? "" : String.valueOf(deviceInfo.projectPnum);
                        notifySchemeNum(schemeNumber);
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDeviceInfo(deviceInfo);
                                }
                            });
                        }
                        readBrushDataStep(manager, callback);
                    }
                });
            }
        }, 500);
    }

    /**
     * Last step of the chain. Base info comes from a manager call that returns it directly instead
     * of through a callback. After reporting it, the battery may be read once more. If the link is
     * down, the cached base info is reported and the chain ends without the battery retry.
     */
    private void readBaseInfo(final BluetoothLeManager manager, final OCleanDataCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.isBleConnect()) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDeviceBaseInfo(deviceBaseInfo);
                            }
                        });
                    }
                    return;
                }
                deviceBaseInfo = manager.getDeviceInfoBase();
                BuildInfo.logDebug("YLYixuanApplication", "OClean device base info: " + deviceBaseInfo);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDeviceBaseInfo(deviceBaseInfo);
                        }
                    });
                }

                readBatteryIfNeeded(manager, callback);
            }
        }, 500);
    }

    /**
     * Reads the battery again only when the cached level is not a non-negative integer. "85" stops
     * here. "" and null fail to parse and become -1, and "-1" parses as negative; each of these
     * triggers one battery-only read, which does not come back here.
     */
    private void readBatteryIfNeeded(BluetoothLeManager manager, OCleanDataCallback callback) {
        String level = getBatteryLevel();
        int batteryValue;
        try {
            batteryValue = Integer.parseInt(level);
        } catch (Exception ignored) {
            batteryValue = -1;
        }
        if (batteryValue < 0) {
            readBatteryThenData(manager, false, callback);
        }
    }

    /**
     * Each notify method silently drops its event when init has not run or the application
     * reference was cleared.
     */
    private void notifyScanStart() {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        application.postEvent("BluetoothLeDeviceScanStart", new Bundle());
    }

    /**
     * The device goes into the bundle only when it is known, so listeners must handle a missing
     * Device key.
     */
    private void notifyScanStop(BluetoothLeDevice device) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        if (device != null) event.putSerializable("Device", device);
        application.postEvent("BluetoothLeDeviceScanStop", event);
    }

    private void notifyDeviceFound(BluetoothLeDevice device) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        if (device != null) event.putSerializable("Device", device);
        application.postEvent("BluetoothLeDeviceFound", event);
    }

    /**
     * AutoConnect carries the scanned flag. It is true for the scan's own connect and for
     * startScan finding a live link, and false for connectDevice.
     */
    private void notifyConnectStart(boolean scanned, BluetoothLeDevice device) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putBoolean("AutoConnect", scanned);
        if (device != null) event.putSerializable("Device", device);
        application.postEvent("BluetoothLeDeviceConnectStart", event);
    }

    /**
     * Posted only through syncSchemeThen, after the scheme step for that connection has been
     * handled.
     */
    private void notifyConnected(boolean scanned, BluetoothLeDevice device) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putBoolean("AutoConnect", scanned);
        if (device != null) event.putSerializable("Device", device);
        application.postEvent("BluetoothLeDeviceConnected", event);
    }

    /**
     * Posted for a connection change that leaves the device unconnected or missing.
     */
    private void notifyConnectChanged(boolean scanned, BluetoothLeDevice device) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putBoolean("AutoConnect", scanned);
        if (device != null) event.putSerializable("Device", device);
        application.postEvent("BluetoothLeDeviceConnectChanged", event);
    }

    private void notifyConnectFail(boolean scanned, BluetoothLeDevice device) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putBoolean("AutoConnect", scanned);
        if (device != null) event.putSerializable("Device", device);
        application.postEvent("BluetoothLeDeviceConnectFail", event);
    }

    /**
     * Bind is posted when a new binding is stored. HasBind, below, is posted when tryAutoConnect
     * confirms an existing binding.
     */
    private void notifyBind(String address) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putString("BindDeviceAddress", address);
        application.postEvent("BluetoothLeDeviceBind", event);
    }

    private void notifyHasBind(String address) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putString("BindDeviceAddress", address);
        application.postEvent("BluetoothLeDeviceHasBind", event);
    }

    private void notifyUnbind() {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        application.postEvent("BluetoothLeDeviceUnbind", new Bundle());
    }

    private void notifyBrushHeadReset() {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        application.postEvent("BrushHeadDataReset", new Bundle());
    }

    /**
     * Carries the revision, which is empty when the device gave no dotted value.
     */
    private void notifyFirmwareRevision(String revision) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putString("Revision", revision);
        application.postEvent("BluetoothLeDeviceSoftwareRevision", event);
    }

    /**
     * Carries the scheme number as text, which is empty when the device info was missing.
     */
    private void notifySchemeNum(String number) {
        BaseApplication application = applicationRef == null ? null : applicationRef.get();
        if (application == null) return;
        Bundle event = new Bundle();
        event.putString("SchemeNum", number);
        application.postEvent("BluetoothLeDeviceSchemeNum", event);
    }

    // 在弹出的蓝牙设备列表Dialog里选择设备后进行绑定
    private OCleanScanItemsDialog.DeviceSelectListener deviceSelectListener = new OCleanScanItemsDialog.DeviceSelectListener() {
        @Override
        public void onDeviceSelected(BluetoothLeDevice device) {
            if (device == null) return;
            // The pick ends the scan, so once the bind stores the address the scan does not
            // connect the brush a second time beside the bind's own connect.
            stopScan();
            // The activity is the one from the last startScan call. If it has been cleared,
            // bindDevice returns without a request, but the scan has still been stopped.
            BaseActivity activity = activityRef == null ? null : activityRef.get();
            bindDevice(activity, device);
            if (activity != null) activity.analysisEvent("homePage_addToothbrush_determine");
        }
    };
}
