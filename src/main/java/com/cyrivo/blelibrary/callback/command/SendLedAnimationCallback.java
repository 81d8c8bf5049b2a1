/*
 * Four abstract hooks a subclass must implement: start, integer percent progress, a
 * BleResponseException error and completion.
 */
package com.cyrivo.blelibrary.callback.command;

import com.cyrivo.blelibrary.exception.BleResponseException;

public abstract class SendLedAnimationCallback {

    public abstract void onUpgrading(int percent);

    public abstract void onError(BleResponseException e);

    public abstract void onStart();

    public abstract void onComplete();

}
