/*
 * Adapts OtaCallback events onto four abstract hooks: start maps to onStart, onProgress passes its
 * value unchanged to onUpgrading, error maps to onError and onFinish maps to onComplete.
 */
package com.cyrivo.blelibrary.callback.command;

import com.cyrivo.blelibrary.BluetoothLeDevice;

import unnamed.OtaCallback;

public abstract class OtaUpgradeCallback<T extends BluetoothLeDevice> implements OtaCallback {
    @Override
    public void onProgress(int progress) {
        onUpgrading(progress);
    }

    @Override
    public void error() {
        onError();
    }

    @Override
    public void start() {
        onStart();
    }

    @Override
    public void onFinish() {
        onComplete();
    }

    public abstract void onStart();
    public abstract void onUpgrading(int progress);
    public abstract void onError();
    public abstract void onComplete();

}
