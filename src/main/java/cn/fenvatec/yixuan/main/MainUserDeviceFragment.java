/*
 * Shows the bound toothbrush's name, address and firmware version, and drives two user actions
 * from that screen: unbinding through a server call, and a firmware check that can lead to a
 * download and an install. The firmware path runs connectDevice, then
 * OCleanManager.checkFirmwareVersion reporting to versionListener, then downloadFirmware, whose
 * finished file goes to upgradeFirmware. Each of these stages shows the loading dialog, and their
 * failure branches hide it again. When no device is ready, connectDevice starts a scan and records
 * in autoConnectPending that a firmware check was asked for, and the connected broadcast resumes
 * that check. Local broadcasts about binding, unbinding and revision reads rebuild the view
 * through refreshDeviceInfo.
 */
package cn.fenvatec.yixuan.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXBaseActivity;
import cn.fenvatec.yixuan.base.YXBaseFragment;
import cn.fenvatec.yixuan.result.DeviceVersionResult;
import cn.fenvatec.yixuan.result.UnbindOCleanDeviceResult;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.dalritec.core.base.BaseActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import unnamed.ApiRequest;
import unnamed.ApiCallback;
import unnamed.BuildInfo;
import unnamed.DownloadListener;
import unnamed.FileDownloader;
import unnamed.OCleanManager;
import unnamed.RevisionCallback;
import unnamed.UpgradeCallback;

public class MainUserDeviceFragment extends YXBaseFragment {
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_user_device, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        setToolbarTitle(getResString(R.string.main_text_7), -1, Gravity.CENTER);
        // initViews shows the toolbar before refreshDeviceInfo sets either the unbind menu or the
        // empty menu on it.
        initViews();
        refreshDeviceInfo();
    }

    @Override
    protected void onMenuItemClick(int id, int menuId) {
        // The unbind item is only on the toolbar while a device is ready, because
        // refreshDeviceInfo sets that menu. Unbinding runs only after the user confirms, and the
        // cancel action does nothing.
        if (menuId == R.id.menu_id_unbind) {
            showConfirmDialog(getResString(R.string.main_text_33),
                    getResString(R.string.main_text_34),
                    getResString(R.string.main_text_35),
                    new Runnable() {
                        @Override
                        public void run() {
                            unbindDevice();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, null);
        }
    }

    @Override
    protected void onBluetoothEnabled() {
        final Activity activity = getActivity();
        // Only a YXBaseActivity host gets the dialog. The tip text is replaced 500 ms later on the
        // main thread, using the activity captured at the time of the call.
        if (activity instanceof YXBaseActivity) {
            ((YXBaseActivity) activity).showSimpleLoadDialog();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((YXBaseActivity) activity).updateSimpleLoadDialogTip(getResString(R.string.dlg_text_11));
                }
            }, 500);
        }
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String type, Bundle bundles) {
        // Binding, unbinding and revision broadcasts all rebuild the same view from the manager's
        // current state.
        if ("BluetoothLeDeviceBind".equals(type) || "BluetoothLeDeviceHasBind".equals(type)) {
            refreshDeviceInfo();
        } else if ("BluetoothLeDeviceUnbind".equals(type)) {
            refreshDeviceInfo();
        } else if ("BluetoothLeDeviceSoftwareRevision".equals(type)) {
            refreshDeviceInfo();
        } else if ("BluetoothLeDeviceScanStop".equals(type)) {
            // scanning can only be true when connected is true, so hasEnd equals scanning. Loading
            // therefore stays up only when the device is ready and still connecting. For example,
            // a device that is ready but not connecting gives hasEnd false, and the dialog hides.
            boolean connected = OCleanManager.getInstance().isDeviceReady();
            boolean scanning = connected && OCleanManager.getInstance().isConnecting();
            boolean hasEnd = connected && scanning;
            if (!hasEnd) {
                hideLoading();
            }
        } else if ("BluetoothLeDeviceConnected".equals(type) || "BluetoothLeDeviceConnectFail".equals(type)) {
            // A connect success or failure hides loading only when the bundle carries AutoConnect
            // set to true. A null bundle or a missing key counts as false.
            boolean hasEnd = bundles != null && bundles.getBoolean("AutoConnect", false);
            if (hasEnd) {
                hideLoading();
            }
            // 连接上后，如果一直 isResume() 则立刻检测固件
            if (isResumed() && "BluetoothLeDeviceConnected".equals(type)) {
                // The pending flag is cleared before connectDevice(false) runs, so this broadcast
                // resumes the check at most once. Passing false also keeps a device that is still
                // not ready from setting the flag again.
                if (autoConnectPending) {
                    autoConnectPending = false;
                    connectDevice(false);
                }
            }
        }
    }

    private void initViews() {
        showToolbar();
    }

    /** The brush is no longer this user's: the page closes, the home tab shows. */
    private void refreshAfterUnbind() {
        finish();
    }

    private void refreshDeviceInfo() {
        // A ready device gets the unbind menu and a visible details block. Otherwise the menu is
        // emptied and the details block becomes GONE.
        boolean connected = OCleanManager.getInstance().isDeviceReady();
        if (connected) {
            setToolbarMenu(R.menu.menu_unbind_label);

            View infosContainer = findViewById(R.id.infos_container);
            if (infosContainer != null) infosContainer.setVisibility(View.VISIBLE);

            BluetoothLeDevice bluetoothLeDevice = OCleanManager.getInstance().getConnectedDevice();
            String bindName = SP.getInstance().getBindDeviceName();
            String bindAddress = SP.getInstance().getBindDeviceAddress();

            TextView name = (TextView) findViewById(R.id.name);
            if (name != null) {
                // Live device values win. Without a connected device object, the name and address
                // come from the saved binding, and a null or empty saved value shows as an empty
                // string.
                name.setText((bluetoothLeDevice == null) ? (TextUtils.isEmpty(bindName) ? "" : bindName) : bluetoothLeDevice.getBleName());
            }
            TextView mac = (TextView) findViewById(R.id.mac);
            if (mac != null) {
                mac.setText(getFormattedText(R.string.main_text_25,
                        (bluetoothLeDevice == null) ? (TextUtils.isEmpty(bindAddress) ? "" : bindAddress) : bluetoothLeDevice.getBleAddress()));
            }
            TextView currentVersion = (TextView) findViewById(R.id.current_version);
            if (currentVersion != null) {
                // The version line needs both a known revision and a live connection. INVISIBLE
                // rather than GONE keeps its space in the layout.
                if (!TextUtils.isEmpty(OCleanManager.getInstance().getFirmwareRevision()) && OCleanManager.getInstance().isConnected()) {
                    currentVersion.setVisibility(View.VISIBLE);
                    currentVersion.setText(getFormattedText(R.string.main_text_28, OCleanManager.getInstance().getFirmwareRevision()));
                } else {
                    currentVersion.setVisibility(View.INVISIBLE);
                }
            }
            TextView checkVersion = (TextView) findViewById(R.id.check_version);
            if (checkVersion != null) {
                // The listener is set again on every refresh, replacing the earlier one. A tap
                // asks for a firmware check and records the tracking event.
                checkVersion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectDevice(true);
                        trackEvent("personalCenter_myDevice_firmwareUpdate");
                    }
                });
            }
        } else {
            setToolbarMenu(R.menu.menu_empty);

            View infosContainer = findViewById(R.id.infos_container);
            if (infosContainer != null) infosContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set when a firmware check was requested while no device was ready. It is read and cleared by
     * the connected-broadcast branch and reset by every call to connectDevice.
     */
    private boolean autoConnectPending = false;

    /**
     * firmware is true when the user asked for a firmware check. Without a ready device object, a
     * firmware request that finds a scan or connect already running only shows the busy dialog.
     * Any other case starts a scan with a dialog, passing true when the device is not ready, and
     * then calls handleBusyState to show the matching loading tip.
     */
    private void connectDevice(boolean firmware) {
        boolean connected = OCleanManager.getInstance().isDeviceReady();
        BluetoothLeDevice bluetoothLeDevice = OCleanManager.getInstance().getConnectedDevice();
        if (!connected || bluetoothLeDevice == null) {
            autoConnectPending = firmware;
            if (!firmware || !handleBusyState()) {
                OCleanManager.getInstance().startScanAndShowDialog(
                        (BaseActivity) getActivity(), !connected);
                handleBusyState();
            }
        } else {
            autoConnectPending = false;
            String battaryString = OCleanManager.getInstance().getBatteryLevel();
            int batteryLevel = -1;
            // A battery value that fails to parse, null included, leaves -1. That value skips the
            // low-battery stop and goes on to the firmware check. Example: "35" parses to 35,
            // which lies within 0 to 50, so only the warning dialog shows; "80" goes on to the
            // check.
            try {
                batteryLevel = Integer.parseInt(battaryString);
            } catch (Exception e) {
                // ignore
            }
            if (batteryLevel >= 0 && batteryLevel <= 50) {
                getBaseActivity().showConfirmDialog(getResString(R.string.dialog_text_14), getResString(R.string.dialog_text_15), new Runnable() {
                    @Override
                    public void run() {
                    }
                }, null);
            } else {
                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    // A false return from checkFirmwareVersion, or a host that is not a
                    // BaseActivity, shows the same main_text_36 toast that versionListener uses
                    // when no upgrade is offered.
                    if (!OCleanManager.getInstance().checkFirmwareVersion(
                            (BaseActivity) activity, versionListener)) {
                        showToast(getResString(R.string.main_text_36));
                    }
                } else {
                    showToast(getResString(R.string.main_text_36));
                }
            }
        }
    }

    /**
     * Returns true after showing the loading dialog while a scan or a connect is in progress, and
     * returns false without showing anything when idle. Scanning is tested first, so only the
     * scanning tip appears if both states hold. Each tip is set 500 ms after the dialog appears.
     */
    private boolean handleBusyState() {
        if (OCleanManager.getInstance().isScanning()) {
            showLoading();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLoadDialogTip(getResString(R.string.tip_text_7));
                }
            }, 500);
            return true;
        } else if (OCleanManager.getInstance().isConnecting()) {
            showLoading();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLoadDialogTip(getResString(R.string.tip_text_8));
                }
            }, 500);
            return true;
        }
        return false;
    }

    /**
     * Called directly through run() on unbind success rather than posted, so the manager is told
     * to disconnect before refreshDeviceInfo reads its state.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            OCleanManager.getInstance().disconnectAndClear();
        }
    };

    private void unbindDevice() {
        // The binding is identified by the mid and MAC address saved locally, not by the live
        // device.
        Map<String, String> requestData = new HashMap<>();
        requestData.put("mid", SP.getInstance().getBindDeviceMid());
        requestData.put("mac_address", SP.getInstance().getBindDeviceAddress());
        callApi(AppCBSApi.class, "unbindOCleanDevice", requestData, new ApiCallback() {
            @Override
            public void onRequest(ApiRequest request) {
                showLoading();
            }

            @Override
            public void onWaiting(ApiRequest request) {
                showLoading();
            }

            @Override
            public void onResponse(ApiRequest request, @Nullable Object response) {
                handleUnbindResult(request, (UnbindOCleanDeviceResult) response);
            }

            // On success the order is: store the server's last log time, disconnect, rebuild the
            // view, send ToHomeTab, then close the page. A failed result shows the server's
            // message, and a null response is treated as a network error.
            public void handleUnbindResult(ApiRequest<UnbindOCleanDeviceResult> request, @Nullable UnbindOCleanDeviceResult response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        hideLoading();
                        SP.getInstance().setUploadBrushDataTime(response.getLastLogTime());
                        stopScanTask.run();
                        refreshDeviceInfo();
                        sendEvent("ToHomeTab", null);
                        refreshAfterUnbind();
                    } else {
                        hideLoading();
                        showToast(response.getMsg());
                    }
                } else {
                    hideLoading();
                    showToast(getString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiRequest request, Throwable e) {
                // The failure is logged under the tag MainActivity before the generic network
                // toast.
                BuildInfo.logDebug("MainActivity", request.toString());
                hideLoading();
                showToast(getString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(ApiRequest request) {
                showToast(getString(R.string.dialog_text_m2));
            }
        });
    }

    private void downloadFirmware(String url, final String firmwareVersion) {
        // An empty URL ends the flow with no message, closing the loading dialog left open by the
        // version check.
        if (TextUtils.isEmpty(url)) {
            hideLoading();
            return;
        }

        // The name joins the version code with the current time in milliseconds, so repeated
        // downloads of the same version get distinct paths. Example: download dir D and version 12
        // give D/OClean-12-<millis>.img.
        final String savePath = String.format(Locale.CHINESE,
                "%s/OClean-%s-%s.img",
                SP.getInstance().getDownloadDir(),
                firmwareVersion,
                String.valueOf(System.currentTimeMillis()));

        FileDownloader.getInstance().download(this, url, savePath, new ApiCallback() {
            @Override
            public void onRequest(ApiRequest request) {
            }

            @Override
            public void onWaiting(ApiRequest request) {
            }

            @Override
            public void onResponse(ApiRequest request, @Nullable Object response) {
                handleDownloadResponse(request, (ResponseBody) response);
            }

            // Only a null body is acted on here. The upgrade itself is started from the
            // DownloadListener's onFinish.
            public void handleDownloadResponse(ApiRequest<ResponseBody> request, @Nullable ResponseBody response) {
                if (response == null) {
                    hideLoading();
                    showToast(getResString(R.string.tip_text_3));
                }
            }

            @Override
            public void onFailure(ApiRequest request, Throwable e) {
                hideLoading();
                showToast(getResString(R.string.tip_text_3));
            }

            @Override
            public void onNoNetwork(ApiRequest request) {
                hideLoading();
            }
        }, new DownloadListener() {
            @Override
            public void onStart(String url) {
                showLoading();
            }

            @Override
            public void onProgress(String url, long totalLength, long downloadLength) {
            }

            @Override
            public void onFinish(String url) {
                // The url value passed to onFinish becomes upgradeFirmware's filePath argument,
                // together with the version code captured from the check.
                upgradeFirmware(url, firmwareVersion);
            }

            @Override
            public void onFailure(String url, Exception e) {
                hideLoading();
                showToast(getResString(R.string.tip_text_3));
            }
        });
    }

    /**
     * One shared listener serves every firmware check started by connectDevice. Its start, request
     * and waiting callbacks all keep the loading dialog up.
     */
    private RevisionCallback versionListener = new RevisionCallback() {
        @Override
        public void onStart() {
            showLoading();
        }

        @Override
        public void onRevisionRequest(ApiRequest<DeviceVersionResult> request) {
            showLoading();
        }

        @Override
        public void onRevisionWaiting(ApiRequest<DeviceVersionResult> request) {
            showLoading();
        }

        @Override
        public void onRevisionChecked(ApiRequest<DeviceVersionResult> request, DeviceVersionResult response) {
            // A download starts only when the result is successful, flags an upgrade, and carries
            // a version with an image URL. The version code, turned into a string, names the saved
            // file and is shown after a completed upgrade. Every other outcome hides loading and
            // shows main_text_36.
            if (response != null && response.isSuccess()) {
                boolean isUpgrade = response.isUpgrade();
                if (isUpgrade) {
                    DeviceVersionResult.Version version = response.getVersion();
                    if (version != null && !TextUtils.isEmpty(version.getImgUrl())) {
                        downloadFirmware(version.getImgUrl(), String.valueOf(version.getApkVersionCode()));
                    } else {
                        hideLoading();
                        showToast(getResString(R.string.main_text_36));
                    }
                } else {
                    hideLoading();
                    showToast(getResString(R.string.main_text_36));
                }
            } else {
                hideLoading();
                showToast(getResString(R.string.main_text_36));
            }
        }

        // A failed request and a missing network only hide loading, with no toast.
        @Override
        public void onRevisionFailed(ApiRequest<DeviceVersionResult> request, Throwable e) {
            hideLoading();
        }

        @Override
        public void onRevisionNoNetwork(ApiRequest<DeviceVersionResult> request) {
            hideLoading();
        }

        @Override
        public void onRevisionRead(String message) {
        }
    };

    private void upgradeFirmware(String filePath, final String needUpgradeVersion) {
        // needUpgradeVersion is captured so that on completion the version line can show the new
        // code without reading the revision again.
        OCleanManager.getInstance().upgradeFirmware(filePath, new UpgradeCallback() {
            @Override
            public void onUpgradeStart() {
                showLoading();
            }

            @Override
            public void onUpgradeProgress(int progress) {
                BuildInfo.logDebug("MainUserDeviceFragment", "OClean upgrade: " + progress);
                // Each progress value replaces the loading tip text, formatted through tip_text_6.
                updateLoadDialogTip(getFormattedText(R.string.tip_text_6, progress));
            }

            @Override
            public void onUpgradeBusy() {
            }

            @Override
            public void onUpgradeComplete() {
                hideLoading();
                showToast(getResString(R.string.tip_text_5));
                // Completion writes the version line directly and makes it VISIBLE, even though
                // refreshDeviceInfo shows it only with a known revision and a live connection.
                TextView currentVersion = (TextView) findViewById(R.id.current_version);
                if (currentVersion != null) {
                    currentVersion.setVisibility(View.VISIBLE);
                    currentVersion.setText(getFormattedText(R.string.main_text_28, needUpgradeVersion));
                }
            }

            @Override
            public void onUpgradeError() {
                hideLoading();
                showToast(getResString(R.string.tip_text_4));
            }
        });
    }
}
