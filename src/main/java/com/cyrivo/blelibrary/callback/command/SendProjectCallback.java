/*
 * Two abstract hooks, onError and onComplete, taking no arguments.
 */
package com.cyrivo.blelibrary.callback.command;

public abstract class SendProjectCallback {

    public abstract void onError();

    public abstract void onComplete();
}
