/*
 * Hosts the main screen: a four-page pager with bottom tabs (home, scheme, service, user) and a
 * toolbar that follows the state of a Bluetooth toothbrush managed by the OCleanManager singleton.
 * onCreate, onNewIntent and network reconnection all run handleIntent, which checks the IM
 * connection, rebuilds the pager and its fragments, acts on push extras and checks the app
 * version. After that, refreshBluetoothMenu tries to auto-connect. Bluetooth progress arrives as
 * local broadcast action strings, which drive the load dialog and the right toolbar view, and each
 * one ends in updateToolbarStatus. ocleanCallback receives device data: device info can trigger a
 * clock calibration, and brush records are parsed and uploaded. currentTab and the fragment fields
 * are shared by the tab, toolbar and red-tip code.
 */
package cn.fenvatec.yixuan.main;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXBaseActivity;
import cn.fenvatec.yixuan.base.YXBaseFragment;
import cn.fenvatec.yixuan.result.OCleanBrushDataResult;
import cn.fenvatec.yixuan.result.UploadBrushDataResult;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.entity.DeviceInfoEntity;
import com.google.gson.Gson;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseFragment;
import com.dalritec.core.base.result.IMInfoResult;
import com.dalritec.core.im.IM;
import com.dalritec.core.ui.UINoScrollViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiRequest;
import unnamed.OCleanDataCallback;
import unnamed.OCleanManager;
import unnamed.ImageLoader;
import unnamed.ApiCallback;
import unnamed.BuildInfo;

public class MainActivity extends YXBaseActivity {

    /**
     * Holds the page fragments in a plain list that setFragments replaces as a whole.
     * updateToolbarStatus reads that list directly to pass status messages to every page.
     */
    static class MainPagerAdapter extends FragmentStatePagerAdapter {
        private List<BaseFragment> fragments = new ArrayList<>();

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A null varargs array is ignored and the current pages stay. An empty array clears every
         * page. notifyDataSetChanged makes the pager ask getItemPosition about its old pages.
         */
        public void setFragments(BaseFragment... fragments) {
            if (fragments != null) {
                this.fragments.clear();
                this.fragments.addAll(Arrays.asList(fragments));
                this.notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /** Pages replaced by setFragments are dropped, so the pager shows the new instances. */
        @Override
        public int getItemPosition(Object object) {
            return fragments.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }
    }

    private MainPagerAdapter pagerAdapter;

    /**
     * Starts at 0, so the first back press always gives an elapsed time far above 1000 ms and
     * shows the exit toast.
     */
    private long lastBackPressTime = 0L;

    private MainHomeFragment homeFragment;
    private MainServiceFragment serviceFragment;
    private MainUserFragment userFragment;

    /**
     * Page index 0 to 3, written only by the pager's onPageSelected. It decides which toolbar
     * updateTabViews builds, whether refreshRightToolbar does anything, and whether a tab click or
     * red-tip refresh acts.
     */
    private int currentTab = 0;

    private MainHomeFragment.OnMainHomeActionListener homeActionListener = new MainHomeFragment.OnMainHomeActionListener() {
        @Override
        public void onScanClick(View v) {
            // Passes the inverse of readiness, the same way as the scan menu item and the
            // location-permission grant.
            boolean isDeviceReady = OCleanManager.getInstance().isDeviceReady();
            OCleanManager.getInstance().startScanAndShowDialog(MainActivity.this, !isDeviceReady);
        }
    };

    private OCleanDataCallback ocleanCallback = new OCleanDataCallback() {
        @Override
        public void onDeviceInfo(DeviceInfoEntity mDeviceInfoEntity) {
            if (mDeviceInfoEntity == null) {
                return;
            }
            // The device's dateTime must begin with today's eight-digit yyyyMMdd string. A value
            // from another day, or an empty one, schedules a clock calibration 3000 ms later with
            // no callback.
            String nowStrDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date());
            String oCleanStrDate = mDeviceInfoEntity.dateTime;
            if (TextUtils.isEmpty(oCleanStrDate) || !oCleanStrDate.startsWith(nowStrDate)) {
                // 需要矫正时钟
                OCleanManager.getInstance().calibrateTimeDelayed(3 * 1000, null);
            }
        }

        @Override
        public void onBatteryLevel(String batteryLevel) {
            // The batteryLevel argument is not used. updateToolbarStatus reads the level again
            // from OCleanManager. Closing the dialog here ends the one opened for a connection
            // start.
            updateToolbarStatus("UpdateOCleanBatteryLevel");
            closeSimpleLoadDialog();
        }

        @Override
        public void onFirmwareRevision(String bindAddress) {
        }

        @Override
        public void onDeviceBaseInfo(String bindAddress) {
        }

        @Override
        public void onBrushData(String brushDataStr) {
            // An empty string and a parse failure are handled alike: the toolbar status
            // "UpdateOCleanBrushData-Empty" plus a local broadcast of the same action. On success
            // nothing is broadcast here; the upload's own callback later sends
            // "UploadBrushDataCompleted".
            if (TextUtils.isEmpty(brushDataStr)) {
                // 离线数据刷牙记录取空
                updateToolbarStatus("UpdateOCleanBrushData-Empty");
                sendLocalBroadcast("UpdateOCleanBrushData-Empty", null);
            }
            else try {
                // Any exception in this block lands in the catch below and is reported as empty
                // data. That includes an exception thrown while uploadBrushData builds its
                // request.
                OCleanBrushDataResult brushDataResult = new Gson().fromJson(brushDataStr, OCleanBrushDataResult.class);
                BuildInfo.logDebug("MainActivity", "OClean brush data: " + brushDataResult);
                uploadBrushData(brushDataResult);
                // 离线数据刷牙记录取得
                updateToolbarStatus("UpdateOCleanBrushData-Full");
            } catch (Exception ignored) {
                // 离线数据刷牙记录Json化错，等同于取空处理
                updateToolbarStatus("UpdateOCleanBrushData-Empty");
                sendLocalBroadcast("UpdateOCleanBrushData-Empty", null);
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The red-tip badges start hidden. Only "UpdateRedTipCounts" makes the user badge visible
        // again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View uc_bar_count = findViewById(R.id.bar_ic_count);
        if (uc_bar_count != null) {
            uc_bar_count.setVisibility(View.INVISIBLE);
        }
        uc_bar_count = findViewById(R.id.bar_fw_count);
        if (uc_bar_count != null) {
            uc_bar_count.setVisibility(View.INVISIBLE);
        }
        uc_bar_count = findViewById(R.id.bar_uc_count);
        if (uc_bar_count != null) {
            uc_bar_count.setVisibility(View.INVISIBLE);
        }
        // The adapter must exist before handleIntent runs, because setupViewPager reaches
        // pagerAdapter.setFragments through bindPageListeners.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        UINoScrollViewPager viewPager = (UINoScrollViewPager) findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }
        initEmptyTabs();
        Intent intent = getIntent();
        // handleIntent creates homeFragment, so it must run before refreshBluetoothMenu, which may
        // call homeFragment.refreshData.
        handleIntent(intent);
        refreshBluetoothMenu();
        refreshRightToolbar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent means onRefreshAfterNetworkConnected, which reads getIntent,
        // replays this intent and not the launching one.
        setIntent(intent);
        // Like onCreate, this rebuilds all four fragments through setupViewPager and handles the
        // push extras.
        handleIntent(intent);
        refreshBluetoothMenu();
        refreshRightToolbar();
    }

    @Override
    protected void onResume(Bundle savedInstanceState) {
        super.onResume(savedInstanceState);
        // Only the home page is refreshed on resume. The other pages refresh through tab changes
        // or red-tip events.
        if (homeFragment != null) {
            homeFragment.refreshData();
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects the device and dismisses the scan dialog before the base class tears the
        // activity down.
        OCleanManager.getInstance().disconnect();
        OCleanManager.getInstance().dismissScanDialog();
        super.onDestroy();
    }

    @Override
    public void setToolbarMenu(int menu) {
        // toolbar menus are not shown in this activity
    }

    @Override
    public void onBackPressed() {
        // This is a double-press exit. Suppose a press at time t shows the toast and stores t. A
        // second press at t+800 gives 800, which is not above 1000, so the activity exits. A press
        // at t+1500 shows the toast again and resets the timestamp.
        if (System.currentTimeMillis() - lastBackPressTime > 1000L) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.app_exit_tip), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onMenuItemClick(int groupId, int itemId) {
        if (itemId == R.id.menu_id_scan) {
            boolean isDeviceReady = OCleanManager.getInstance().isDeviceReady();
            OCleanManager.getInstance().startScanAndShowDialog(this, !isDeviceReady);
        }
        else if (itemId == R.id.menu_id_info) {
            // The info item reads device data into the same ocleanCallback used after an automatic
            // connection.
            OCleanManager.getInstance().getOCleanData(ocleanCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(String permission, boolean granted) {
        // Only the fine-location result is considered. A denial, or any other permission, changes
        // nothing.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            if (granted) { // 已授权，才进行蓝牙操作
                boolean isDeviceReady = OCleanManager.getInstance().isDeviceReady();
                OCleanManager.getInstance().startScanAndShowDialog(this, !isDeviceReady);
            }
        }
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle bundle) {
        super.onReceiveLocalBroadcastReceiver(action, bundle);
        // Each branch sets the menu, the load dialog or the right toolbar view for one action.
        // Every action, including unknown ones, then reaches updateToolbarStatus at the end, which
        // hands the action string to the pages.
        if ("BluetoothLeDeviceScanStart".equals(action)) {
            // 点击搜索 -> 显示搜索中菜单
            setToolbarMenu(R.menu.menu_empty);
        }
        else if ("BluetoothLeDeviceScanStop".equals(action)) {
            // 直接连接的，根据当前状态更新菜单
            BluetoothLeDevice scanDevice = bundle == null ? null : (BluetoothLeDevice) bundle.getSerializable("Device");
            if (scanDevice != null) {
                if (scanDevice.isConnected()) { // 已连接上设备
                    setToolbarMenu(R.menu.menu_info_label);
                    closeSimpleLoadDialog();
                }
                else if (scanDevice.isConnectting()) { // 正在连接状态
                    setToolbarMenu(R.menu.menu_empty);
                }
                else if (OCleanManager.getInstance().isConnecting()) { // 正在连接状态
                    setToolbarMenu(R.menu.menu_empty);
                }
                else { // 未连接
                    setToolbarMenu(R.menu.menu_scan_label);
                    closeSimpleLoadDialog();
                }
            }
            else if (OCleanManager.getInstance().isConnecting()) { // 正在连接状态
                setToolbarMenu(R.menu.menu_empty);
            }
            else { // 未连接
                setToolbarMenu(R.menu.menu_scan_label);
                closeSimpleLoadDialog();
            }
        }
        else if ("BluetoothLeDeviceConnectStart".equals(action)) {
            // 自动连接 -> 显示扫描中菜单
            setToolbarMenu(R.menu.menu_empty);
            // The dialog opens at once. Its tip text is set 500 ms later, and the dialog is closed
            // 15000 ms later whatever connect or fail broadcasts arrive in between.
            showSimpleLoadDialog();
            // 0.5秒后提示状态文字
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSimpleLoadDialogTip(getString(R.string.tip_text_8));
                }
            }, 500);
            // 超时关闭dialog
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 直接关闭dialog
                    closeSimpleLoadDialog();
                }
            }, 15000L);
        }
        else if ("BluetoothLeDeviceConnected".equals(action)) {
            // 连接上设备 -> 显示已连接及功能菜单
            setToolbarMenu(R.menu.menu_info_label);
            refreshRightToolbar();
            // 读取设备数据，延时2秒读取
            OCleanManager.getInstance().readOCleanDataDelayed(2 * 1000, ocleanCallback);
        }
        else if ("BluetoothLeDeviceConnectChanged".equals(action)) {
            // 蓝牙设备连接状态变化 -> 显示已连接without菜单
            setToolbarMenu(R.menu.menu_empty);
            refreshRightToolbar();
            closeSimpleLoadDialog();
        }
        else if ("BluetoothLeDeviceConnectFail".equals(action)) {
            // 连接失败 -> 显示搜索蓝牙菜单
            setToolbarMenu(R.menu.menu_scan_label);
            refreshRightToolbar();
            closeSimpleLoadDialog();
        }
        else if ("BluetoothLeDeviceBind".equals(action)) {
            setToolbarMenu(R.menu.menu_empty);
            refreshRightToolbar();
        }
        else if ("BluetoothLeDeviceHasBind".equals(action)) {
            setToolbarMenu(R.menu.menu_empty);
            refreshRightToolbar();
        }
        else if ("BluetoothLeDeviceUnbind".equals(action)) {
            setToolbarMenu(R.menu.menu_scan_label);
            refreshRightToolbar();
        }
        else if ("CheckIMConnectionStatus".equals(action)) {
            // Lets other screens ask for a new IM check through a broadcast.
            checkImConnection();
        }
        else if ("ToHomeTab".equals(action)) {
            selectTab(0);
        }
        else if ("RemoteOCleanDataUpdate".equals(action)) {
            refreshRightToolbar();
        }
        else if ("UpdateRedTipCounts".equals(action)) {
            View uc_bar_count = findViewById(R.id.bar_uc_count);
            if (uc_bar_count != null) {
                // The badge shows when the two counts sum above zero. For example, 2 and 0 give 2,
                // so it is visible. A missing bundle gives 0 + 0, so it is hidden.
                int valueYizhen = bundle == null ? 0 : bundle.getInt("YZRedTipCount", 0);
                int valueZixun = bundle == null ? 0 : bundle.getInt("ZXRedTipCount", 0);
                uc_bar_count.setVisibility(valueYizhen + valueZixun <= 0 ? View.INVISIBLE : View.VISIBLE);
            }
        }
        else if ("Push-RefreshUserRedTip".equals(action)) {
            refreshUserRedTip();
        }
        updateToolbarStatus(action);
    }

    @Override
    public void onRefreshAfterNetworkConnected(int tag) {
        // Rebuilds the pager and handles the stored intent's push extras again, now that the
        // network is available.
        Intent intent = getIntent();
        handleIntent(intent);
    }

    /**
     * The title uses the connected device's BLE name. Without a device it uses the bound device
     * name from SP, or the app name when that is empty. The battery view is hidden only when there
     * is no connected device and the manager is not ready; otherwise the bar and label are filled
     * from OCleanManager.getBatteryLevel.
     */
    private void updateToolbarStatus(String msg) {
        boolean isDeviceReady = OCleanManager.getInstance().isDeviceReady();
        BluetoothLeDevice device = OCleanManager.getInstance().getConnectedDevice();

        String tagMac = SP.getInstance().getBindDeviceName();
        TextView toolbarTitle = (TextView) findViewById(R.id.avatar_name);
        if (toolbarTitle != null) {
            if (device == null) {
                toolbarTitle.setText(TextUtils.isEmpty(tagMac) ? getString(R.string.app_name) : tagMac);
            }
            else {
                toolbarTitle.setText(device.getBleName());
            }
        }

        if (device == null && !isDeviceReady) { // 未连接，隐藏电量
            View battery = findViewById(R.id.toolbar_battery);
            if (battery != null) {
                battery.setVisibility(View.GONE);
            }
        }
        else {
            View battery = findViewById(R.id.toolbar_battery);
            if (battery != null) {
                battery.setVisibility(View.VISIBLE);

                String batteryStr = OCleanManager.getInstance().getBatteryLevel();
                // If the level does not parse as an integer (null, empty, decimal), the value
                // stays 0, so the bar shows the low drawable at zero.
                int batteryInt = 0;
                try {
                    batteryInt = Integer.parseInt(batteryStr);
                } catch (Exception ignored) { }
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.battery_progress);
                if (progressBar != null) {
                    // The threshold is strict. For example, "21" gives 21, which is above 20, so
                    // the full drawable is used. "20" gives the empty drawable.
                    if (batteryInt > 20) {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.drawable_battery_full_progress));
                    }
                    else {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.drawable_battery_empty_progress));
                    }
                    progressBar.setProgress(batteryInt);
                }
            }

            TextView batteryLabel = (TextView) findViewById(R.id.battery_label);
            if (batteryLabel != null) {
                String level = OCleanManager.getInstance().getBatteryLevel();
                // The label test uses a float parse, while the bar uses an integer parse. So
                // "85.5" shows "85.5%" next to a bar at 0. A null or non-numeric level shows "--".
                boolean b = true; try { Float.parseFloat(level); } catch (Exception ex) { b = false; }
                batteryLabel.setText(b ? (level + "%") : "--");
            }
        }

        // Passes the status or action string to each YXBaseFragment's setTitle, so the pages react
        // to the same events as the toolbar.
        if (pagerAdapter != null && pagerAdapter.fragments != null) {
            for (BaseFragment fragment : pagerAdapter.fragments) {
                if (fragment != null && fragment instanceof YXBaseFragment) {
                    ((YXBaseFragment) fragment).setTitle(msg);
                }
            }
        }
    }

    private void refreshBluetoothMenu() {
        // There are three outcomes: Bluetooth LE not supported; an auto-connect to a bound device
        // started (tryAutoConnect returned true); or neither, which offers the scan menu.
        if (!OCleanManager.getInstance().isBleSupported()) {
            setToolbarMenu(R.menu.menu_empty);
            updateToolbarStatus("");
        }
        else if (OCleanManager.getInstance().tryAutoConnect(true)) {
            setToolbarMenu(R.menu.menu_empty);
            // show dialog
            boolean hasToScan = OCleanManager.getInstance().startScanAndShowDialog(this, false);
            // When startScanAndShowDialog returns false, the home page is refreshed immediately.
            if (!hasToScan && homeFragment != null) {
                homeFragment.refreshData();
            }
            // toolbar status
            updateToolbarStatus("Bind-BluetoothLeDeviceScanStart");
        }
        else {
            setToolbarMenu(R.menu.menu_scan_label);
            updateToolbarStatus("");
        }
    }

    /**
     * Gives other code the same callback instance, so data reads they start are handled here:
     * clock calibration, battery and brush upload.
     */
    public OCleanDataCallback getOCleanCallback() {
        return ocleanCallback;
    }

    private View createLeftToolbarView() {
        return LayoutInflater.from(this).inflate(R.layout.view_main_home_toolbar_left, getToolbar(), false);
    }

    /**
     * Returns null when the manager is not ready, which clears the right toolbar area. When it is
     * ready but no device is connected, it returns a tappable not-connected view that starts
     * tryConnectDevice. When a device is connected, it returns the battery layout.
     */
    private View createRightToolbarView() {
        boolean isDeviceReady = OCleanManager.getInstance().isDeviceReady();
        if (isDeviceReady) {
            BluetoothLeDevice device = OCleanManager.getInstance().getConnectedDevice();
            if(device == null) {
                View v = LayoutInflater.from(this).inflate(R.layout.view_main_home_toolbar_no_connect, getToolbar(), false);
                View noConnect = v.findViewById(R.id.toolbar_no_connect);
                if (noConnect != null) {
                    noConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tryConnectDevice();
                            analysisEvent("homePage_toothBrushNotConnected");
                        }
                    });
                }
                return v;
            }
            else {
                return LayoutInflater.from(this).inflate(R.layout.view_main_home_toolbar_battery, getToolbar(), false);
            }
        }
        else {
            return null;
        }
    }

    private void refreshRightToolbar() {
        // Only the home tab shows a right toolbar view. updateTabViews clears it on the other
        // tabs, so building it elsewhere would show it on the wrong page.
        if (currentTab == 0) {
            setToolbarRightCustomView(createRightToolbarView());
        }
    }

    /**
     * Acts only when the manager is ready and no device is connected. If a scan or connection is
     * already running, it shows the busy dialog and does not scan again. Otherwise it starts a
     * scan and checks again, so the dialog appears once startScan has put the manager into its
     * scanning state.
     */
    private void tryConnectDevice() {
        boolean isDeviceReady = OCleanManager.getInstance().isDeviceReady();
        BluetoothLeDevice device = OCleanManager.getInstance().getConnectedDevice();
        if (isDeviceReady) { // 已授权，才进行蓝牙操作
            if (device == null) {
                // 提示忙
                if (showBusyDialogIfNeeded()) {
                    return;
                }
                // 开始搜索设备
                OCleanManager.getInstance().startScan(this);
                // 提示忙
                showBusyDialogIfNeeded();
            }
        }
    }

    @Override
    protected void onPreNotify() {
        // The load dialog opens immediately, and its tip text is set after 500 ms.
        showSimpleLoadDialog();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSimpleLoadDialogTip(getString(R.string.dlg_text_11));
            }
        }, 500);
    }

    /**
     * Returns true after showing the dialog when the manager is busy. Scanning is checked before
     * connecting, so when both flags are set the scanning tip is used.
     */
    private boolean showBusyDialogIfNeeded() {
        if (OCleanManager.getInstance().isScanning()) {
            showSimpleLoadDialog();
            // 0.5秒后提示状态文字
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSimpleLoadDialogTip(getString(R.string.tip_text_7));
                }
            }, 500);
            return true;
        }
        else if (OCleanManager.getInstance().isConnecting()) {
            showSimpleLoadDialog();
            // 0.5秒后提示状态文字
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSimpleLoadDialogTip(getString(R.string.tip_text_8));
                }
            }, 500);
            return true;
        }
        return false;
    }

    private void updateTabViews(ViewPager v) {
        final TextView tabWs = (TextView) findViewById(R.id.tab_ws);
        final TextView tabIc = (TextView) findViewById(R.id.tab_ic);
        final TextView tabFw = (TextView) findViewById(R.id.tab_fw);
        final TextView tabUc = (TextView) findViewById(R.id.tab_uc);
        if (tabWs != null && tabIc != null && tabFw != null && tabUc != null) {
            // Any currentTab outside 1 to 3 falls to the home layout. Only home builds left and
            // right custom toolbar views; the other tabs clear both. The status string passed to
            // updateToolbarStatus names the tab for the pages.
            switch (currentTab) {
                case 3: {
                    tabWs.setSelected(false);
                    tabIc.setSelected(false);
                    tabFw.setSelected(false);
                    tabUc.setSelected(true);

                    setToolbarType(BaseActivity.ToolbarType.HIDE);
                    setToolbarCenterTitle("");
                    setToolbarLeftCustomView(null);
                    setToolbarRightCustomView(null);
                    updateToolbarStatus("ChangeMainTab-User");
                    analysisEvent("personalCenter");
                    break;
                }
                case 2: {
                    tabWs.setSelected(false);
                    tabIc.setSelected(false);
                    tabFw.setSelected(true);
                    tabUc.setSelected(false);

                    setToolbarType(BaseActivity.ToolbarType.HIDE);
                    setToolbarCenterTitle(getString(R.string.main_text_16), -1, Gravity.CENTER);
                    setToolbarLeftCustomView(null);
                    setToolbarRightCustomView(null);
                    updateToolbarStatus("ChangeMainTab-Service");
                    analysisEvent("service");
                    break;
                }
                case 1: {
                    tabWs.setSelected(false);
                    tabIc.setSelected(true);
                    tabFw.setSelected(false);
                    tabUc.setSelected(false);

                    setToolbarType(BaseActivity.ToolbarType.TOP);
                    setToolbarCenterTitle(getString(R.string.main_text_4), -1, Gravity.CENTER);
                    setToolbarLeftCustomView(null);
                    setToolbarRightCustomView(null);
                    updateToolbarStatus("ChangeMainTab-Scheme");
                    analysisEvent("brushPlan");
                    break;
                }
                default: {
                    tabWs.setSelected(true);
                    tabIc.setSelected(false);
                    tabFw.setSelected(false);
                    tabUc.setSelected(false);

                    setToolbarType(BaseActivity.ToolbarType.TOP);
                    setToolbarCenterTitle("");
                    setToolbarLeftCustomView(createLeftToolbarView());
                    setToolbarRightCustomView(createRightToolbarView());
                    updateToolbarStatus("ChangeMainTab-Home");
                    analysisEvent("homePage");
                }
            }
        }
        // Runs even when the tab views are missing, so the user page refreshes on every tab
        // change.
        refreshUserFragment();
    }

    private void refreshUserFragment() {
        if (userFragment != null) {
            userFragment.refreshData();
        }
    }

    private boolean showNoNetworkTip() {
        // Returns true after showing the offline dialog, and false when a network is connected.
        if (!hasConnectedNetwork()) {
            showConfirmDialog(Html.fromHtml(getString(R.string.dialog_text_m1) + "<br />" + getString(R.string.dialog_text_m2)),
                    getString(R.string.dialog_text_m3), null, null);
            return true;
        }
        return false;
    }

    private void handleIntent(Intent intent) {
        // The steps run in this order: IM check, pager rebuild, push handling, version check. Both
        // branches end in setupViewPager; the offline branch has already shown the no-network
        // dialog.
        BuildInfo.logDebug("MainActivity", intent.toString());

        // IM Connect
        checkImConnection();

        if (!showNoNetworkTip()) {
            initTabs();
        }
        else {
            setupViewPager();
        }
        handlePushIntent(intent);

        SP.getInstance().checkAppVersion(this);
    }

    private void initTabs() {
        setupViewPager();
    }

    private void setupViewPager() {
        // When the pager view is missing, initEmptyTabs runs instead. Otherwise listeners and
        // fragments are rebound, and updateTabViews applies the toolbar for the current tab.
        View container = findViewById(R.id.container);
        if (container != null) {
            container.setBackgroundColor(Color.TRANSPARENT);
        }
        UINoScrollViewPager viewPager = (UINoScrollViewPager) findViewById(R.id.view_pager);
        if (viewPager == null) {
            initEmptyTabs();
        }
        else {
            bindPageListeners(viewPager);
            // With four pages, a limit of 3 keeps every page alive from any position. For example,
            // from page 0 pages 1 to 3 are kept, and from page 3 pages 0 to 2.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setVisibility(View.VISIBLE);
            updateTabViews(viewPager);
        }
    }

    /**
     * Each call replaces the page listener and all four fragments. handleIntent reaches this on
     * create, on every new intent and after the network reconnects.
     */
    private void bindPageListeners(final UINoScrollViewPager viewPager) {
        // Clearing first stops listeners from piling up, because this method runs on every
        // handleIntent call.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 3 map one-to-one to currentTab. Any other position leaves
                // currentTab unchanged but still redraws the tabs.
                if (position == 0) {
                    currentTab = 0;
                }
                else if (position == 1) {
                    currentTab = 1;
                }
                else if (position == 2) {
                    currentTab = 2;
                }
                else if (position == 3) {
                    currentTab = 3;
                }
                updateTabViews(viewPager);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // New instances are made on each call. Because getItemPosition reports the old ones as
        // POSITION_NONE, the pager replaces them. The scheme page is not kept in a field.
        homeFragment = new MainHomeFragment();
        homeFragment.setOnMainHomeActionListener(homeActionListener);
        serviceFragment = new MainServiceFragment();
        userFragment = new MainUserFragment();
        pagerAdapter.setFragments(homeFragment,
                new MainSchemeFragment(),
                serviceFragment,
                userFragment);

        TextView tabWs = (TextView) findViewById(R.id.tab_ws);
        if (tabWs != null) {
            // The tags "0" to "3" are parsed by tabClickListener as the page index to open, so
            // they must match the order given to setFragments.
            tabWs.setTag("0");
            tabWs.setOnClickListener(tabClickListener);
            tabWs.setVisibility(View.VISIBLE);
        }
        TextView tabIc = (TextView) findViewById(R.id.tab_ic);
        if (tabIc != null) {
            tabIc.setTag("1");
            tabIc.setOnClickListener(tabClickListener);
            tabIc.setVisibility(View.VISIBLE);
        }
        TextView tabFw = (TextView) findViewById(R.id.tab_fw);
        if (tabFw != null) {
            tabFw.setTag("2");
            tabFw.setOnClickListener(tabClickListener);
            tabFw.setVisibility(View.VISIBLE);
        }
        TextView tabUc = (TextView) findViewById(R.id.tab_uc);
        if (tabUc != null) {
            tabUc.setTag("3");
            tabUc.setOnClickListener(tabClickListener);
            tabUc.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The target page comes from the view's tag. A click on the tab that is already
            // selected does nothing, except for the service tab.
            int tag = Integer.valueOf((String) v.getTag());
            if (v.getId() == R.id.tab_ws && currentTab != 0) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                if (viewPager != null) {
                    viewPager.setCurrentItem(tag, false);
                }
            }
            else if (v.getId() == R.id.tab_ic && currentTab != 1) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                if (viewPager != null) {
                    viewPager.setCurrentItem(tag, false);
                }
            }
            else if (v.getId() == R.id.tab_fw && currentTab != 2) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                if (viewPager != null) {
                    viewPager.setCurrentItem(tag, false);
                }
                // The service page gets onServiceTabClick both when switching to it and, in the
                // last branch, when it is tapped again while selected.
                if (serviceFragment != null) {
                    serviceFragment.onServiceTabClick();
                }
            }
            else if (v.getId() == R.id.tab_uc && currentTab != 3) {
                ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                if (viewPager != null) {
                    viewPager.setCurrentItem(tag, false);
                }
            }
            else if (v.getId() == R.id.tab_fw && currentTab == 2) {
                // service tab clicked again while selected
                if (serviceFragment != null) {
                    serviceFragment.onServiceTabClick();
                }
            }
        }
    };

    private void selectTab(int tab) {
        final UINoScrollViewPager viewPager = (UINoScrollViewPager) findViewById(R.id.view_pager);
        if (viewPager != null && viewPager.getAdapter() != null) {
            // Used for the "ToHomeTab" broadcast. Nothing happens when the pager or its adapter is
            // missing. The page listener updates currentTab.
            viewPager.setCurrentItem(tab, false);
        }
    }

    private void checkImConnection() {
        // IM decides when to run the factory. The factory builds a "getIMInfos" request with an
        // empty parameter map.
        IM.getInstance().check(this, new IM.OnCreateCallListener() {
            @Override
            public ApiRequest<IMInfoResult> onCreateCall() {
                HashMap<String, String> params = new HashMap<>();
                return ApiRequest.create(MainActivity.this, AppCBSApi.class, "getIMInfos", params);
            }
        });
    }

    private void initEmptyTabs() {
    }

    private void uploadBrushData(OCleanBrushDataResult result) {
        // A null result is ignored. The device address comes from SP's bound device, not from the
        // result.
        if (result == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mac_address", SP.getInstance().getBindDeviceAddress());
        // A null from getOCleanBrushDataJsonStr throws here, and onBrushData's catch then reports
        // the record as empty.
        params.put("log", result.getOCleanBrushDataJsonStr().toString());
        request(AppCBSApi.class, "uploadBrushData", params, new ApiCallback<UploadBrushDataResult>() {
            @Override
            public void onNoNetwork(ApiRequest<UploadBrushDataResult> request) {
            }

            @Override
            public void onResponse(ApiRequest<UploadBrushDataResult> request, @Nullable UploadBrushDataResult result) {
                BuildInfo.logDebug("MainActivity", request.toString());
                // Only a successful response broadcasts "UploadBrushDataCompleted". No network,
                // failure and the other states are only logged or ignored.
                if (result != null && result.isSuccess()) {
                    sendLocalBroadcast("UploadBrushDataCompleted", null);
                }
            }

            @Override
            public void onWaiting(ApiRequest<UploadBrushDataResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }

            @Override
            public void onRequest(ApiRequest<UploadBrushDataResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }

            @Override
            public void onFailure(ApiRequest<UploadBrushDataResult> request, Throwable tr) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }
        });
    }

    private void handlePushIntent(Intent intent) {
        // These extras can arrive through onCreate, onNewIntent or a network-reconnect replay, so
        // the same push may be handled more than once.
        String pushType = intent.getStringExtra("PushType");
        String pushTargetId = intent.getStringExtra("PushTargetId");
        // Both extras must be non-empty. Only a "SYS" push aimed at "fenvatec_yixuan" has an effect
        // here.
        if (!TextUtils.isEmpty(pushType) && !TextUtils.isEmpty(pushTargetId)) {
            if ("IM".equals(pushType)) {
                // IM pushes are not handled here
            }
            else if ("SYS".equals(pushType)) {
                if ("fenvatec_yixuan".equals(pushTargetId)) {
                    refreshUserRedTip();
                }
            }
        }
    }

    private void refreshUserRedTip() {
        // On the user tab, the user page is always refreshed. On other tabs it is refreshed only
        // when the user badge is not already visible.
        if (currentTab == 3) {
            refreshUserFragment();
        }
        else {
            View uc_bar_count = findViewById(R.id.bar_uc_count);
            if (uc_bar_count != null && uc_bar_count.getVisibility() == View.VISIBLE) {
                // already show
            }
            else {
                refreshUserFragment();
            }
        }
    }
}
