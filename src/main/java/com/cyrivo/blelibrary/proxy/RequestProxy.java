package com.cyrivo.blelibrary.proxy;

import android.content.Context;

/**
 * Hands out the request target that the manager calls through.
 */
public class RequestProxy {
    public static final RequestProxy instance = new RequestProxy();

    public Object bindProxy(Context context, Object target) {
        return target;
    }
}
