/*
 * Holds one process-wide IM state. check builds the request through the caller's listener, and on
 * a successful answer with account data connect hands its token to the IM client; the account is
 * stored only once the connection succeeds. The checking flag is set before the request and
 * cleared by each terminal answer, so a second check cannot start while one is pending, and a
 * stored account stops further checks.
 */
package com.dalritec.core.im;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.dalritec.core.base.result.IMInfoResult;

import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.RongIMClient;
import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.BuildInfo;

/**
 * The signed-in user's IM account: check asks the server for it (the caller builds the
 * request) and connects the IM client with its token. The app's own message cards are
 * registered with the client and the message list.
 */
public class IM {
    public interface OnCreateCallListener {
        ApiRequest<IMInfoResult> onCreateCall();
    }

    private static final IM instance = new IM();
    /**
     * Null until a connection succeeds; a failed connect leaves it null, so a later check tries
     * again.
     */
    private IMInfoResult.IMInfo info;
    private boolean checking;

    static {
        RongIMClient.registerMessageType(MedRecoMessage.class);
        RongIMClient.registerMessageType(PatientInfoMessage.class);
        MessageListAdapter.registerMessageTemplate(new MedRecoMessageItemProvider());
        MessageListAdapter.registerMessageTemplate(new PatientInfoMessageItemProvider());
    }

    public static IM getInstance() {
        return instance;
    }

    public IMInfoResult.IMInfo getInfo() {
        return info;
    }

    private void connect(final IMInfoResult.IMInfo account) {
        RongIMClient.connect(account.getToken(), new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess() {
                info = account;
            }

            @Override
            public void onError(String reason) {
                BuildInfo.logError("IM", "connect failed: " + reason);
            }
        });
    }

    public void check(Activity activity, OnCreateCallListener listener) {
        // Skips when an account is already connected, when a check is pending, or when an argument
        // is null; a null request from the listener also skips, without setting checking.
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
                if (result != null && result.isSuccess() && result.getIMInfo() != null) connect(result.getIMInfo());
            }

            @Override
            public void onFailure(ApiRequest<IMInfoResult> request, Throwable t) {
                checking = false;
            }

            @Override
            public void onNoNetwork(ApiRequest<IMInfoResult> request) {
                // enqueue calls this synchronously when offline, after checking was set, so the
                // flag is cleared in that case too.
                checking = false;
            }
        });
    }
}
