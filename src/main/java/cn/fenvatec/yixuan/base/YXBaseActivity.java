/*
 * Base activity for the app's screens: it paints the status bar and toolbar in the base colour,
 * tracks whether it is in the foreground, and reacts to Bluetooth broadcasts through
 * OCleanManager. Every local broadcast is forwarded to the scan dialog, while scan-stop and
 * connect-fail toasts appear only while the activity is resumed. When request 1089 returns OK,
 * onPreNotify runs, fragments deriving from YXBaseFragment get onBluetoothEnabled, and a scan
 * starts.
 */
package cn.fenvatec.yixuan.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Window;
import android.view.WindowManager;

import cn.fenvatec.yixuan.R;

import com.dalritec.core.base.BaseActivity;

import java.util.List;

import unnamed.BaseModel;
import unnamed.OCleanManager;

public abstract class YXBaseActivity extends BaseActivity<BaseModel> {
    /**
     * True between onResume and onPause; it keeps paused activities from showing the scan and
     * connect toasts.
     */
    private boolean resumed = false;

    @Override
    protected void onResume(Bundle args) {
        super.onResume(args);
        resumed = true;
    }

    @Override
    protected void onPause(Bundle outState) {
        super.onPause(outState);
        resumed = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.base_color));
        setToolbarBackground(new ColorDrawable(getResources().getColor(R.color.base_color)));
        setToolbarBottomLineVisibility(false);
    }

    @Override
    protected void fullWindow() {
        // Clears the translucent flags so the colours from giveStatusBarColor and
        // giveNavigationBarColor show; those window setters exist only from Lollipop, so older
        // devices keep their default bar colours.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(giveStatusBarColor());
            //设置导航栏颜色
            window.setNavigationBarColor(giveNavigationBarColor());
        }

        // The support action bar is hidden in full-window mode; a null bar is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }
    }

    @Override
    @CallSuper
    public void onReceiveLocalBroadcastReceiver(String action, Bundle extra) {
        // Forwarded for every action and before the resumed check, so the scan dialog is informed
        // even while this activity is paused.
        OCleanManager.getInstance().sendToScanDialog(action, extra);
        if (resumed) {
            // After a scan stops, the tip appears only when Bluetooth is ready, no device is
            // connected or connecting, and nothing was found.
            if ("BluetoothLeDeviceScanStop".equals(action)) {
                if (OCleanManager.getInstance().isDeviceReady()                             // 已经启用了蓝牙
                        && !OCleanManager.getInstance().isConnected()                       // 尚未连接设备
                        && !OCleanManager.getInstance().isConnecting()                      // 设备未在连接中
                        && !OCleanManager.getInstance().hasScannedDevices()) {              // 没有扫描到设备
                    toast(getString(R.string.tip_text_9));
                }
            } else if ("BluetoothLeDeviceConnectFail".equals(action)) {
                // A failed connection is reported only when Bluetooth is ready and no device ended
                // up connected.
                if (OCleanManager.getInstance().isDeviceReady()                             // 已经启用了蓝牙
                        && !OCleanManager.getInstance().isConnected()) {          // 尚未连接设备
                    toast(getString(R.string.tip_text_10));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1089 with RESULT_OK acts; a cancelled result does nothing.
        if (1089 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Fragments are notified before the scan starts; startScanAndShowDialog gets the
                // inverse of isDeviceReady as its second argument.
                notifyFragments();
                boolean deviceReady = OCleanManager.getInstance().isDeviceReady();
                OCleanManager.getInstance().startScanAndShowDialog(this, !deviceReady);
            }
        }
    }

    /**
     * Hook run at the start of notifyFragments, before any fragment is notified; empty by default.
     */
    protected void onPreNotify() {
    }

    /**
     * Only fragments held directly by this activity's support fragment manager are visited, not
     * nested child fragments; the null check covers a missing fragment list.
     */
    final void notifyFragments() {
        onPreNotify();
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof YXBaseFragment) {
                    ((YXBaseFragment) fragment).onBluetoothEnabled();
                }
            }
        }
    }
}
