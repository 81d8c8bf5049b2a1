/*
 * Base fragment for the app's screens: once its view is ready it blanks the title, and it leaves
 * Bluetooth and local-broadcast reactions to subclasses.
 */
package cn.fenvatec.yixuan.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.dalritec.core.base.BaseFragment;

import unnamed.BaseModel;

/**
 * setTitle and onBluetoothEnabled are empty hooks. onBluetoothEnabled is invoked by
 * YXBaseActivity.notifyFragments.
 */
public abstract class YXBaseFragment extends BaseFragment<BaseModel> {
    public void setTitle(String title) {
    }

    protected void onBluetoothEnabled() {
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String key, Bundle val) {
    }

    @CallSuper
    @Override
    protected void onViewReady(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewReady(v, savedInstanceState);
        // Runs after the base setup in super.onViewReady, so subclasses overriding setTitle
        // receive an empty string at that point.
        setTitle("");
    }
}
