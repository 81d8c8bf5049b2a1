package com.dalritec.core.im;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.dalritec.core.base.result.IMInfoResult;

import unnamed.ApiCallback;
import unnamed.ApiRequest;

/**
 * The signed-in user's IM account: check asks the server for it (the caller builds the
 * request) and keeps it while the user stays signed in.
 */
public class IM {
    public interface OnCreateCallListener {
        ApiRequest<IMInfoResult> onCreateCall();
    }

    private static final IM instance = new IM();
    private IMInfoResult.IMInfo info;
    private boolean checking;

    public static IM getInstance() {
        return instance;
    }

    public IMInfoResult.IMInfo getInfo() {
        return info;
    }

    public void check(Activity activity, OnCreateCallListener listener) {
        if (info != null || checking || activity == null || listener == null) return;
        ApiRequest<IMInfoResult> call = listener.onCreateCall();
        if (call == null) return;
        checking = true;
        call.enqueue(new ApiCallback<IMInfoResult>() {
            @Override
            public void onRequest(ApiRequest<IMInfoResult> request) {
            }

            @Override
            public void onWaiting(ApiRequest<IMInfoResult> request) {
            }

            @Override
            public void onResponse(ApiRequest<IMInfoResult> request, @Nullable IMInfoResult result) {
                checking = false;
                if (result != null && result.isSuccess() && result.getIMInfo() != null) info = result.getIMInfo();
            }

            @Override
            public void onFailure(ApiRequest<IMInfoResult> request, Throwable t) {
                checking = false;
            }

            @Override
            public void onNoNetwork(ApiRequest<IMInfoResult> request) {
                checking = false;
            }
        });
    }
}
