/*
 * Shows the brush head's usage figures (notice, days, use time, use count), fetched from the
 * server for the bound device address, and lets the user reset them. Tapping reset calls
 * toggleDeviceConnection. If the toothbrush is ready and connected, it checks the network and
 * opens a confirm dialog that calls resetBrushHead. Otherwise it starts a scan with a dialog and
 * records the request in pendingConnect. A later "BluetoothLeDeviceConnected" broadcast, arriving
 * while the fragment is resumed, consumes that flag and re-runs the check so the confirm dialog
 * appears. A successful reset resets the device-side head state, reloads the figures and stores
 * the server's last log time.
 */
package cn.fenvatec.yixuan.main;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import cn.fenvatec.yixuan.result.BrushHeadInfoResult;
import cn.fenvatec.yixuan.result.ResetBrushHeadResult;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.dalritec.core.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.BuildInfo;
import unnamed.OCleanManager;

public class MainHomeBrushHeadFragment extends YXBaseFragment {

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_home_brush_head, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        setToolbarTitle(getResString(R.string.main_text_37), Color.WHITE, Gravity.CENTER);
        showToolbar();

        View reset = findView(R.id.reset);
        if (reset != null) {
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing true means that if no device is connected, the reset request is
                    // remembered and resumed once the connected broadcast arrives.
                    toggleDeviceConnection(true);
                    trackEvent("homePage_numOfDaysBrushUsed_replaceBrushHead");
                }
            });
        }

        loadBrushHeadInfo();
    }

    /**
     * True only while a reset tap is waiting for a connection. toggleDeviceConnection clears it
     * when it finds a connected device, and the connected broadcast clears it before retrying.
     */
    private boolean pendingConnect = false;
    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle params) {
        if ("BluetoothLeDeviceScanStop".equals(action)) {
            // The loading dialog stays up only while the device is ready and a connection attempt
            // is still under way; in every other case the end of the scan ends the wait.
            boolean deviceReady = OCleanManager.getInstance().isDeviceReady() &&
                    OCleanManager.getInstance().isConnecting();
            if (!deviceReady) {
                hideLoading();
            }
        } else if ("BluetoothLeDeviceConnected".equals(action) ||
                "BluetoothLeDeviceConnectFail".equals(action)) {
            // Only broadcasts flagged AutoConnect hide the loading dialog here; a null params
            // bundle counts as false.
            boolean autoConnect = (params != null && params.getBoolean("AutoConnect", false));
            if (autoConnect) {
                hideLoading();
            }
            // The reset flow is retried once, and only while resumed. Passing false means that if
            // the device is still not ready, the scan starts again without re-arming the flag, so
            // this cannot repeat on its own.
            if (isResumed() && "BluetoothLeDeviceConnected".equals(action) && pendingConnect) {
                pendingConnect = false;
                toggleDeviceConnection(false);
            }
        }
    }

    private void showBrushHeadInfo(BrushHeadInfoResult.BrushHeadInfo info) {
        // A null info leaves all four views showing their previous text.
        if (info == null) return;

        TextView desc = (TextView) findView(R.id.desc);
        if (desc != null) {
            desc.setText(info.getNotice());
        }

        TextView days = (TextView) findView(R.id.days);
        if (days != null) {
            days.setText(info.getHeadDay());
        }

        TextView time = (TextView) findView(R.id.time);
        if (time != null) {
            time.setText(info.getUseTime());
        }

        TextView times = (TextView) findView(R.id.times);
        if (times != null) {
            times.setText(info.getUseNum());
        }
    }

    private void loadBrushHeadInfo() {
        Map<String, String> params = new HashMap<>();
        // The server identifies the brush head by the bound device address held in SP.
        params.put("mac_address", SP.getInstance().getBindDeviceAddress());
        callApi(AppCBSApi.class, "getBrushHeadInfo", params, new ApiCallback<BrushHeadInfoResult>() {
            @Override
            public void onResponse(@NonNull ApiRequest<BrushHeadInfoResult> req, @Nullable BrushHeadInfoResult result) {
                handleResult(req, result);
            }

            @Override
            public void onFailure(@NonNull ApiRequest<BrushHeadInfoResult> request, @NonNull Throwable t) {
                BuildInfo.logDebug("MainActivity", request.toString());
                showToast(getString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(@NonNull ApiRequest<BrushHeadInfoResult> request) {
                showToast(getString(R.string.dialog_text_m2));
            }

            @Override
            public void onWaiting(@NonNull ApiRequest<BrushHeadInfoResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }

            @Override
            public void onRequest(@NonNull ApiRequest<BrushHeadInfoResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }

            // Called from onResponse. On success the views are filled, on a server-side failure
            // the server's message is toasted, and a null result is treated like a network error.
            public void handleResult(@NonNull ApiRequest<BrushHeadInfoResult> request, @Nullable BrushHeadInfoResult result) {
                BuildInfo.logDebug("MainActivity", request.toString());
                if (result != null) {
                    if (result.isSuccess()) {
                        BrushHeadInfoResult.BrushHeadInfo info = result.getBrushHeadInfo();
                        showBrushHeadInfo(info);
                    } else {
                        showToast(result.getMsg());
                    }
                } else {
                    showToast(getString(R.string.error_network_error_tip));
                }
            }
        });
    }

    /**
     * The server record is reset first; the device-side reset happens only after the server
     * reports success, in handleResult.
     */
    private void resetBrushHead() {
        Map<String, String> params = new HashMap<>();
        params.put("mac_address", SP.getInstance().getBindDeviceAddress());
        callApi(AppCBSApi.class, "resetBrushHead", params, new ApiCallback<ResetBrushHeadResult>() {
            @Override
            public void onResponse(@NonNull ApiRequest<ResetBrushHeadResult> req, @Nullable ResetBrushHeadResult result) {
                handleResult(req, result);
            }

            @Override
            public void onFailure(@NonNull ApiRequest<ResetBrushHeadResult> request, @NonNull Throwable t) {
                BuildInfo.logDebug("MainActivity", request.toString());
                hideLoading();
                showToast(getString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(@NonNull ApiRequest<ResetBrushHeadResult> request) {
                showToast(getString(R.string.dialog_text_m2));
            }

            @Override
            public void onWaiting(@NonNull ApiRequest<ResetBrushHeadResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
                // onWaiting and onRequest both show the loading dialog and, 500 ms later, replace
                // its tip with a second string.
                showLoading();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLoadDialogTip(getResString(R.string.dialog_text_13));
                    }
                }, 500);
            }

            @Override
            public void onRequest(@NonNull ApiRequest<ResetBrushHeadResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
                showLoading();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLoadDialogTip(getResString(R.string.dialog_text_13));
                    }
                }, 500);
            }

            public void handleResult(@NonNull ApiRequest<ResetBrushHeadResult> request, @Nullable ResetBrushHeadResult result) {
                BuildInfo.logDebug("MainActivity", request.toString());
                // The loading dialog is hidden before branching, so every response outcome closes
                // it.
                hideLoading();
                if (result != null) {
                    if (result.isSuccess()) {
                        showToast(result.getMsg());

                        // The device's head state is reset and the figures are reloaded so the
                        // screen shows the server's new counts. The stored upload time is then
                        // taken from the reset result.
                        OCleanManager.getInstance().resetBrushHead();
                        loadBrushHeadInfo();
                        SP.getInstance().setUploadBrushDataTime(result.getLastLogTime());

                        // Stored brush data is cleared, with a null callback, only when the server
                        // result asks for it.
                        if (result.isClearBrushData()) {
                            OCleanManager.getInstance().clearBrushData(null);
                        }
                    } else {
                        showToast(result.getMsg());
                    }
                } else {
                    showToast(getString(R.string.error_network_error_tip));
                }
            }
        });
    }

    /**
     * Only when the host activity is a YXBaseActivity: its simple load dialog is shown, and its
     * tip is changed after 500 ms.
     */
    @Override
    protected void onBluetoothEnabled() {
        final Activity activity = getActivity();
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

    /**
     * Chooses between confirming a reset and connecting first. connect is copied into
     * pendingConnect only in the scan branch, so a caller passing false never re-arms the retry.
     */
    private void toggleDeviceConnection(boolean connect) {
        boolean deviceReady = OCleanManager.getInstance().isDeviceReady();
        BluetoothLeDevice connectedDevice = OCleanManager.getInstance().getConnectedDevice();
        if (deviceReady && connectedDevice != null) {
            pendingConnect = false;
            // The network is checked only in the connected branch, because the reset itself is a
            // server call.
            if (!isNetworkConnected()) {
                showToast(getString(R.string.dialog_text_m2));
                return;
            }

            showConfirmDialog(getResString(R.string.main_text_43), getResString(R.string.main_text_44), getResString(R.string.main_text_45), new Runnable() {
                @Override
                public void run() {
                    resetBrushHead();
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            }, null);
        } else {
            pendingConnect = connect;
            // The host must be a BaseActivity, or the cast throws. The second argument is true
            // exactly when the device is not ready, which differs from the case of a ready device
            // that has no connection.
            OCleanManager.getInstance().startScanAndShowDialog((BaseActivity) getActivity(), !deviceReady);
        }
    }
}
