package cn.fenvatec.yixuan.main;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.fenvatec.yixuan.base.SP;

import com.dalritec.core.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPresenter;
import unnamed.BuildInfo;

public final class BrowserRouteActivity extends BaseActivity<AppPresenter> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.TRANSPARENT);
        // The root container is hidden so that this routing screen never shows content while it
        // hands off to the next activity.
        View container = getRootContainer();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        handleRouteIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest link rather than the one the
        // activity was created with.
        setIntent(intent);
        handleRouteIntent(intent);
    }

    /**
     * Calling overridePendingTransition(0, 0) right after finish suppresses the closing animation,
     * so the hand-off looks seamless.
     */
    private void finishSilently() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * A null intent, or a link with no data, scheme or host, finishes the activity without
     * starting anything. A valid link whose path matches none of the branches below also just
     * finishes.
     */
    private void handleRouteIntent(Intent intent) {
        if (intent == null) {
            finishSilently();
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            finishSilently();
            return;
        }

        String scheme = data.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            finishSilently();
            return;
        }

        String host = data.getHost();
        if (TextUtils.isEmpty(host)) {
            finishSilently();
            return;
        }

        String path = data.getPath();

        // Extras are read only by the push/sys branch, as a fallback source for the target id.
        Bundle extras = intent.getExtras();

        if ("yl".equals(scheme) && "yixuan".equals(host) && "/welcome".equals(path)) {
            Intent it = new Intent(this, WelcomeActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }

        if ("yl".equals(scheme) && "yixuan".equals(host) && "/push/default".equals(path)) {
            Intent it = new Intent(this, WelcomeActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }

        if ("yl".equals(scheme) && "yixuan".equals(host) && "/push/im".equals(path)) {
            // If targetId is missing, the link falls back to WelcomeActivity. Otherwise the login
            // state picks MainActivity or LoginActivity, and both receive PushType "IM" and the
            // same PushTargetId.
            String targetId = data.getQueryParameter("targetId");
            if (TextUtils.isEmpty(targetId)) {
                Intent it = new Intent(this, WelcomeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } else {
                if (SP.getInstance().isLogin()) {
                    Intent it = new Intent(this, MainActivity.class);
                    it.putExtra("PushType", "IM");
                    it.putExtra("PushTargetId", targetId);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } else {
                    Intent it = new Intent(this, LoginActivity.class);
                    it.putExtra("PushType", "IM");
                    it.putExtra("PushTargetId", targetId);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
            }
            onRouteComplete();
            BuildInfo.logDebug("BrowserRouteActivity", "Push TargetId: " + targetId);
        }

        if ("yl".equals(scheme) && "yixuan".equals(host) && "/push/sys".equals(path)) {
            String targetId = data.getQueryParameter("targetId");
            String pushData = data.getQueryParameter("pushData");
            // Fall back to the sender id carried in the push options
            if (TextUtils.isEmpty(targetId) && extras != null) {
                // The "{}" default parses to an empty object, so a missing extra simply yields no
                // "rc" object. For example, options {"rc":{"fromUserId":"u1"}} gives targetId
                // "u1". Malformed JSON is swallowed and leaves targetId empty, which sends the
                // user to WelcomeActivity.
                try {
                    String options = extras.getString("options", "{}");
                    JSONObject config = new JSONObject(options);
                    JSONObject rc = config.optJSONObject("rc");
                    if (rc != null) {
                        String pid = rc.optString("fromUserId", "");
                        if (!TextUtils.isEmpty(pid)) {
                            targetId = pid;
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
            if (TextUtils.isEmpty(targetId)) {
                Intent it = new Intent(this, WelcomeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } else {
                if (SP.getInstance().isLogin()) {
                    Intent it = new Intent(this, MainActivity.class);
                    it.putExtra("PushType", "SYS");
                    it.putExtra("PushTargetId", targetId);
                    // PushData is attached only when the query parameter is non-empty.
                    if (!TextUtils.isEmpty(pushData)) {
                        it.putExtra("PushData", pushData);
                    }
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } else {
                    Intent it = new Intent(this, LoginActivity.class);
                    it.putExtra("PushType", "SYS");
                    it.putExtra("PushTargetId", targetId);
                    if (!TextUtils.isEmpty(pushData)) {
                        it.putExtra("PushData", pushData);
                    }
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
            }
            onRouteComplete();
            BuildInfo.logDebug("BrowserRouteActivity", "Push TargetId: " + targetId);
        }

        // This runs after every branch, so the activity closes whether or not a route matched.
        finishSilently();
    }

    private void onRouteComplete() {
    }
}
