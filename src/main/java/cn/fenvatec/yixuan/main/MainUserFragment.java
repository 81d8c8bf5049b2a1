/*
 * Shows the user's personal-center screen: device name, cache size, app version and unread-count
 * badges, plus entries that open web pages, the device screen, the update check, cache clearing
 * and logout. onViewReady wires each entry and then updateViews fills the labels.
 * onActivityCreated, pull-to-refresh, onRetry and refreshData all call loadRedTips, whose
 * successful response is stored in redTipResult, published through notifyRedTipCounts and drawn by
 * updateViews. Bluetooth broadcasts and the setTitle hook redraw the device name or the whole
 * view. The static yxcid is shared by every instance and goes out only with the next red-tip
 * request.
 */
package cn.fenvatec.yixuan.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.YLYixuanApplication;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXBaseFragment;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import cn.fenvatec.yixuan.base.YXWebFragment;
import cn.fenvatec.yixuan.result.UserRedTipResult;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.dalritec.core.base.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.AppUrls;
import unnamed.BuildInfo;
import unnamed.OCleanManager;

public class MainUserFragment extends YXBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from outside through setYxcid; loadRedTips sends it once and then resets it to an empty
     * string, so later requests leave it out.
     */
    private static String yxcid;

    public static void setYxcid(String yxcid) {
        MainUserFragment.yxcid = yxcid;
    }

    /**
     * Last successful red-tip response. It is null until one arrives, which updateViews reads as
     * "hide both badges". A non-success response leaves the previous value in place.
     */
    private UserRedTipResult redTipResult;

    /**
     * Returns true for every state, so the state value plays no part here.
     */
    protected boolean isPagerEnabled(int state) {
        return true;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_user, container, false);
    }

    /**
     * Each click target is looked up and wired only if the layout contains it, so a layout without
     * one of these ids simply lacks that entry.
     */
    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        initDevContainer();

        View deviceView = findView(R.id.device_click);
        if (deviceView != null) {
            deviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("personalCenter_myDevice");

                    // With no ready device, the click starts a scan and shows its dialog instead
                    // of opening the device screen; the cast requires the host activity to be a
                    // BaseActivity.
                    if (!OCleanManager.getInstance().isDeviceReady()) {
                        OCleanManager.getInstance().startScanAndShowDialog((BaseActivity) getActivity(), true);
                    } else {
                        startFragment(MainUserDeviceFragment.class, YXFragmentContainer.class);
                    }
                }
            });
        }

        // 免费义诊
        View yzView = findView(R.id.yz_click);
        if (yzView != null) {
            yzView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This entry and the four below share one pattern: the page address goes under
                    // the BaseWebFragment.LoadUrl key and YXWebFragment opens inside
                    // YXFragmentContainer. Only the address and the tracked event name differ.
                    Bundle b = new Bundle();
                    b.putString("BaseWebFragment.LoadUrl", AppUrls.URL_MY_FREE_CLINIC);
                    startFragment(YXWebFragment.class, YXFragmentContainer.class, b);

                    trackEvent("personalCenter_myFreeClinic");
                }
            });
        }

        // 我的咨询
        View zxView = findView(R.id.zx_click);
        if (zxView != null) {
            zxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("BaseWebFragment.LoadUrl", AppUrls.URL_MY_CONSULTING);
                    startFragment(YXWebFragment.class, YXFragmentContainer.class, b);

                    trackEvent("personalCenter_myConsulting");
                }
            });
        }

        // 咨询卷
        View zxqView = findView(R.id.zxq_click);
        if (zxqView != null) {
            zxqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("BaseWebFragment.LoadUrl", AppUrls.URL_MY_CONSULTING_VOUCHERS);
                    startFragment(YXWebFragment.class, YXFragmentContainer.class, b);

                    trackEvent("personalCenter_myConsultingVouchers");
                }
            });
        }

        // 关于
        View aboutView = findView(R.id.about_click);
        if (aboutView != null) {
            aboutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("BaseWebFragment.LoadUrl", AppUrls.URL_ABOUT_US);
                    startFragment(YXWebFragment.class, YXFragmentContainer.class, b);

                    trackEvent("personalCenter_aboutUs");
                }
            });
        }

        // 隐私政策
        View yszcView = findView(R.id.yszc_click);
        if (yszcView != null) {
            yszcView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("BaseWebFragment.LoadUrl", AppUrls.URL_PRIVACY_POLICY);
                    startFragment(YXWebFragment.class, YXFragmentContainer.class, b);

                    trackEvent("personalCenter_privacyPolicy");
                }
            });
        }

        // 检查更新
        View versionView = findView(R.id.version_click);
        if (versionView != null) {
            versionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SP.getInstance().checkAppVersionAndNotify(
                            (BaseActivity) getActivity(), true);

                    trackEvent("personalCenter_versionUpdate");
                }
            });
        }

        // 清理缓存
        final View cacheView = findView(R.id.cache_click);
        if (cacheView != null) {
            cacheView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clearCache takes two callbacks: the first switches the cache label to the
                    // clearing text, and the second redraws every label once clearing ends.
                    SP.getInstance().clearCache(new Runnable() {
                        @Override
                        public void run() {
                            // Posting through cacheView runs the label changes on the UI thread,
                            // whatever thread clearCache uses to call back; cacheView is final so
                            // these inner classes can reach it.
                            cacheView.post(new Runnable() {
                                @Override
                                public void run() {
                                    showClearingCache();
                                }
                            });
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            cacheView.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateViews();
                                    refreshDeviceState();
                                }
                            });
                        }
                    });

                    trackEvent("personalCenter_clearTheCache");
                }
            });
        }

        // 注销/退出登录
        View logoutView = findView(R.id.logout);
        if (logoutView != null) {
            logoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login screen is launched before the event is tracked; nothing in this
                    // handler touches stored login state itself.
                    YLYixuanApplication.launchLogin();

                    trackEvent("personalCenter_logOut");
                }
            });
        }

        SwipeRefreshLayout srl = view.findViewById(R.id.refresh_layout);
        if (srl != null) {
            // The fragment itself is the refresh listener, so a pull gesture ends up in
            // loadRedTips. The spinner is stopped in its response or failure callback.
            srl.setColorSchemeColors(getResources().getColor(R.color.base_color));
            srl.setOnRefreshListener(this);
        }

        // Runs before any red-tip response exists, so the first drawing hides both badges.
        updateViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First red-tip request; later ones come from pull-to-refresh, onRetry and refreshData.
        loadRedTips();
    }

    @Override
    public void setTitle(String title) {
        // setTitle serves as a notification hook: these four values redraw the screen. Any other
        // value does nothing here, and this override never sets a title.
        if ("RemoteOCleanDataUpdate".equals(title) || "BluetoothLeDeviceBind".equals(title)
                || "BluetoothLeDeviceHasBind".equals(title) || "BluetoothLeDeviceUnbind".equals(title)) {
            updateViews();
        }
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle bd) {
        // A stopped scan redraws the name except when the device is both ready and still
        // connecting. For example, a device that is ready but not connecting leaves state false
        // and gets a redraw.
        if ("BluetoothLeDeviceScanStop".equals(action)) {
            boolean state = false;
            if (OCleanManager.getInstance().isDeviceReady()) {
                if (OCleanManager.getInstance().isConnecting()) {
                    state = true;
                }
            }
            if (!state) {
                refreshDeviceState();
            }
        } else if ("BluetoothLeDeviceConnected".equals(action)
                || "BluetoothLeDeviceConnectFail".equals(action)) {
            // Connection results redraw the name only when the bundle carries AutoConnect true; a
            // missing bundle or key counts as false.
            boolean autoConnect = bd != null && bd.getBoolean("AutoConnect", false);
            if (autoConnect) {
                refreshDeviceState();
            }
        }
    }

    /**
     * onRetry, onRefresh and refreshData are three entry points that all reload the red tips.
     */
    public void onRetry(int action) {
        loadRedTips();
    }

    @Override
    public void onRefresh() {
        loadRedTips();
    }

    public void refreshData() {
        loadRedTips();
    }

    /**
     * The name is chosen in this order: the connected device's BLE name, else the stored bound
     * name, else the app name when the bound name is empty. With no connection and an empty bound
     * name, the app name shows; a connected device wins even when a bound name exists.
     */
    private void refreshDeviceState() {
        BluetoothLeDevice device = OCleanManager.getInstance().getConnectedDevice();
        String bindName = SP.getInstance().getBindDeviceName();
        TextView nameTextView = (TextView) findView(R.id.name);
        if (nameTextView != null) {
            String name = bindName;
            if (device != null) {
                name = device.getBleName();
            } else if (TextUtils.isEmpty(name)) {
                name = getString(R.string.app_name);
            }
            nameTextView.setText(name);
        }
    }

    /**
     * Only the cache label changes here; the real size returns when updateViews runs after
     * clearing ends.
     */
    private void showClearingCache() {
        TextView cacheTextView = (TextView) findView(R.id.cache_text);
        if (cacheTextView != null) cacheTextView.setText(R.string.clearing_cache);
    }

    /**
     * Redraws every label from current state: device name, cache size, version and badges. It
     * reads redTipResult but never requests new data.
     */
    private void updateViews() {
        refreshDeviceState();

        TextView cacheTextView = (TextView) findView(R.id.cache_text);
        if (cacheTextView != null) {
            // The size is shown with two decimals and an M suffix, so 3.456 becomes 3.46M. The
            // fixed locale keeps the format from following the device's locale.
            float cache = SP.getDirFileSize(new File(SP.getInstance().getCacheDir()));
            cacheTextView.setText(String.format(Locale.CHINESE, "%.2fM", cache));
        }

        TextView versionTextView = (TextView) findView(R.id.version_text);
        if (versionTextView != null) {
            PackageManager packageManager = versionTextView.getContext().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        versionTextView.getContext().getPackageName(), 0);
                // Release builds show only the version name; other builds add a fixed build-time
                // string on a second line through an HTML line break. A missing package leaves the
                // label unchanged.
                if (BuildInfo.isReleaseBuild()) {
                    versionTextView.setText(packageInfo.versionName);
                } else {
                    versionTextView.setText(Html.fromHtml(String.format(Locale.CHINESE, "%s<br/>(%s)",
                            packageInfo.versionName, "2019.07.10 20:27")));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }

        TextView yzCountTextView = (TextView) findView(R.id.yz_count);
        TextView zxCountTextView = (TextView) findView(R.id.zx_count);
        // Without a response both badges are hidden. Otherwise a missing status counts as zero and
        // a badge shows only for counts above zero, so 0 hides it and 4 shows "4".
        if (redTipResult == null) {
            if (yzCountTextView != null) yzCountTextView.setVisibility(View.GONE);
            if (zxCountTextView != null) zxCountTextView.setVisibility(View.GONE);
        } else {
            UserRedTipResult.Status yzStatus = redTipResult.getMyFreeClincStatus();
            UserRedTipResult.Status zxStatus = redTipResult.getMyConsultationStatus();
            int yzC = yzStatus == null ? 0 : yzStatus.getNotReadNum();
            int zxC = zxStatus == null ? 0 : zxStatus.getNotReadNum();
            if (yzCountTextView != null) {
                yzCountTextView.setText(String.valueOf(yzC));
                yzCountTextView.setVisibility(yzC > 0 ? View.VISIBLE : View.GONE);
            }
            if (zxCountTextView != null) {
                zxCountTextView.setText(String.valueOf(zxC));
                zxCountTextView.setVisibility(zxC > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Builds the request from the bound device address plus yxcid when one is set, then calls
     * getUserRedTip; on success it stores, publishes and draws the result. Both the response path
     * and the failure path stop the refresh spinner.
     */
    private void loadRedTips() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mac_address", SP.getInstance().getBindDeviceAddress());
        // yxcid is consumed before the call, so even a request that fails clears it and later
        // requests go without it.
        if (!TextUtils.isEmpty(yxcid)) {
            params.put("yxcid", yxcid);
            yxcid = "";
        }

        callApi(AppCBSApi.class, "getUserRedTip", params, new ApiCallback() {
            @Override
            public void onRequest(ApiRequest request) {
            }

            @Override
            public void onWaiting(ApiRequest request) {

            }

            @Override
            public void onResponse(ApiRequest request, @Nullable Object response) {
                // The untyped response is cast to UserRedTipResult; a null response passes through
                // and is handled below.
                onRedTipResponse(request, (UserRedTipResult) response);
            }

            public void onRedTipResponse(ApiRequest<UserRedTipResult> request,
                                         @Nullable UserRedTipResult response) {
                // Only a non-null, successful response replaces redTipResult. notifyRedTipCounts
                // needs the field set, so it must run after the assignment.
                if (response != null && response.isSuccess()) {
                    redTipResult = response;
                    notifyRedTipCounts();
                    updateViews();
                }
                // Stops the spinner whether or not the response was accepted.
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onNoNetwork(ApiRequest request) {

            }

            @Override
            public void onFailure(ApiRequest request, Throwable t) {
                // Failure only logs the request and stops the spinner; the previous counts and
                // badges remain.
                BuildInfo.logDebug("MainActivity", request.toString());
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Computes the same two counts as updateViews, with a missing status giving zero, and sends
     * them as YZRedTipCount and ZXRedTipCount with the UpdateRedTipCounts event. It reads
     * redTipResult without a null check and is only called right after a successful response.
     */
    private void notifyRedTipCounts() {
        UserRedTipResult.Status yzStatus = redTipResult.getMyFreeClincStatus();
        UserRedTipResult.Status zxStatus = redTipResult.getMyConsultationStatus();
        int yzC = yzStatus == null ? 0 : yzStatus.getNotReadNum();
        int zxC = zxStatus == null ? 0 : zxStatus.getNotReadNum();

        Bundle b = new Bundle();
        b.putInt("YZRedTipCount", yzC);
        b.putInt("ZXRedTipCount", zxC);
        sendEvent("UpdateRedTipCounts", b);
    }

    private void initDevContainer() {
        View devContainer = findView(R.id.dev_container);
        if (devContainer != null) {
            // The developer area is hidden in release builds and shown otherwise; its action opens
            // DevToolFragment.
            devContainer.setVisibility(BuildInfo.isReleaseBuild() ? View.GONE : View.VISIBLE);
        }
        View devAction = findView(R.id.dev_action);
        if (devAction != null) {
            devAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragment(DevToolFragment.class);
                }
            });
        }
    }
}
