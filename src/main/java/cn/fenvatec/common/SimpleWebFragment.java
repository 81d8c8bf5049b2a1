/*
 * Hosts a web page in a fragment and adds app-specific behaviour around the base bridge fragment.
 * Before loading, the URL gets identity query parameters, and the user-agent gets a fixed suffix.
 * Page start and finish events reach the fragment through a nested web view client. Named
 * JS-bridge events from the page drive sharing to WeChat, QQ or the clipboard, authorization flows
 * and calls into the AppConfig singleton. Auth completion is broadcast as local events that other
 * instances react to by reloading. The parsed share payload is held in a field between the "share"
 * event and the user's choice in the share dialog.
 */
package cn.fenvatec.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.fenvatec.common.result.ShareResult;
import cn.fenvatec.common.result.YLResult;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseFragment;
import com.dalritec.core.bridge.BaseWebFragment;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.ApiService;
import unnamed.AppConfig;
import unnamed.AppWebChromeClient;
import unnamed.AppWebViewClient;
import unnamed.BridgeWebChromeClient;
import unnamed.BridgeWebViewClient;
import unnamed.ImageLoader;
import unnamed.JsBridgeHandler;
import unnamed.PermissionRequester;
import unnamed.PermissionUtils;
import unnamed.QqShareClient;
import unnamed.R;
import unnamed.ShareError;
import unnamed.ShareListener;

public class SimpleWebFragment extends BaseWebFragment<ApiService> {

    /**
     * Does nothing if the activity is null or the URL is null or empty; otherwise it passes the
     * URL under the "BaseWebFragment.LoadUrl" argument key, which the base class reads as the page
     * to load.
     */
    public static void openInActivity(BaseActivity<ApiService> baseActivity, String url) {
        if (baseActivity != null && !TextUtils.isEmpty(url)) {
            Bundle data = new Bundle();
            data.putString("BaseWebFragment.LoadUrl", url);
            baseActivity.startFragment(SimpleWebFragment.class, data);
        }
    }

    /**
     * Same as openInActivity, but started from a fragment; the "authentication" bridge handler
     * uses it to open the channel URL in a new instance.
     */
    public static void openInFragment(BaseFragment<ApiService> baseFragment, String url) {
        if (baseFragment != null && !TextUtils.isEmpty(url)) {
            Bundle data = new Bundle();
            data.putString("BaseWebFragment.LoadUrl", url);
            baseFragment.startFragment(SimpleWebFragment.class, data);
        }
    }

    /**
     * Kept after createWebChromeClient builds it so that onActivityResult can forward results to
     * it; it stays null until the base class asks for a chrome client.
     */
    protected AppWebChromeClient resultHandler;

    // 页面高度
    private float contentHeight = 0.0f;
    // 完成授权页面时是否更新用户信息
    private boolean updateUserStatusAtFinish = false;

    @Override
    public BridgeWebViewClient createWebViewClient() {
        // The client holds this fragment only through a SoftReference, so page callbacks stop once
        // the fragment is reclaimed.
        return new SimpleWebViewClient((BaseActivity) getActivity(), this);
    }

    @Override
    public BridgeWebChromeClient createWebChromeClient() {
        resultHandler = new AppWebChromeClient((BaseActivity) getActivity());
        return resultHandler;
    }

    @Override
    public void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        // The file chooser is set up before the bridge handlers are registered, and the chrome
        // client gets its results later through onActivityResult.
        initFileChooser();

        setSwipeBackEnabled(true);

        WebView webView = getWebView();
        WebSettings webViewSettings = webView.getSettings();
        if (webViewSettings != null) {
            // 自定义网页缓存模式
            webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // 添加ua标示
            String appendUa = getUserAgentSuffix();
            // The suffix is appended after a space to the default agent, for example "Mozilla/5.0
            // ... fenvatec-android-browser"; if the default is empty, the suffix alone becomes the
            // agent.
            String oldUa = webViewSettings.getUserAgentString();
            if (!TextUtils.isEmpty(oldUa)) {
                appendUa = oldUa + " " + appendUa;
            }
            webViewSettings.setUserAgentString(appendUa);
        }

        // 添加页面的长按监听
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit test result describes whatever was last touched, so it is read at
                // long-press time rather than cached.
                WebView.HitTestResult result = webView.getHitTestResult();
                return handleImageLongPress(result);
            }
        });

        // 读取Bundle参数
        Bundle data = getArguments();
        if (data != null) {
            // When set, leaving the page with no history left (back press) or closing it makes
            // AppConfig re-initialize.
            updateUserStatusAtFinish = data.getBoolean("UpdateUserStatusAtFinish", false);
        }

        // JS-Bridge
        registerJsBridgeHandlers();
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String event, Bundle bundle) {
        // Every instance gets this broadcast, including the one that sent it from
        // notifyAuthFinish. The sender put its own toString() in FragmentName, so it skips the
        // reload and only the other pages refresh.
        if ("AuthFinish".equals(event)) {
            String fragmentName = "";
            if (bundle != null) {
                fragmentName = bundle.getString("FragmentName", "");
            }
            if (!this.toString().equals(fragmentName)) {
                reloadPage();
            }
        } else if ("PresCommitCompleted".equals(event)) {
            // Any open instance finishes on this event, whatever page it shows.
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultHandler != null) {
            // Forwarding happens for every request code so the chrome client can match its own
            // requests, such as the file chooser.
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }

        // QQ分享回调
        if (requestCode == 10103) {
            // Results with this code go to the QQ client with the same shareCallback that
            // shareToQq passes, so completion, error and cancel are handled in one place.
            QqShareClient.handleResultData(requestCode, resultCode, data, shareCallback);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Order matters: the base interceptor runs first, then the close_window check, which may
        // send an AuthFinish event, and only then history navigation.
        if (interceptBackPressed()) return true;
        // When the current URL asks to close the window, false is returned so back handling is
        // left to the caller instead of navigating web history.
        if (shouldCloseWindow() == false) {
            boolean back = goBack();
            // The result of goBack is returned; when it is false and the flag is set, AppConfig is
            // re-initialized before the page goes away.
            if (!back && updateUserStatusAtFinish) {
                AppConfig.getInstance().initialize();
            }
            // 主动返回时，提前发广播通知授权完成
            notifyAuthFinish();
            return back;
        }
        return false;
    }

    @Override
    public void onClose(Bundle bundle) {
        if (updateUserStatusAtFinish) {
            // Re-initializing before super.onClose covers pages that close without a back press,
            // such as from the goreturn handler.
            AppConfig.getInstance().initialize();
        }
        super.onClose(bundle);
    }

    @Override
    protected String processLoadUrl(String loadUrl) {
        // The banner id argument becomes act_id; when it is absent, the empty string makes
        // appendQueryParam skip that parameter.
        String act_id = "";
        Bundle data = getArguments();
        if (data != null) {
            act_id = data.getString("SimpleWebFragment.BannerId", "");
        }
        return appendIdentityParams(loadUrl, act_id);
    }

    @Override
    protected void onLoadUrl(String uri) {
        super.onLoadUrl(uri);

        // 外部浏览器打开H5页面并退出当前页面
        try {
            Uri loadUri = Uri.parse(uri);
            String target = loadUri.getQueryParameter("__target__");
            // Only the value "browser" triggers this. The URL keeps its __target__ parameter, the
            // page is handed to an outside activity with FLAG_ACTIVITY_NEW_TASK, and this fragment
            // finishes.
            if ("browser".equals(target)) {
                Uri realUri = Uri.parse(uri);
                Intent intent = new Intent(Intent.ACTION_VIEW, realUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        } catch (Exception ignored) {}
    }

    /**
     * WebView reports content height in CSS pixels, so it is multiplied by screen density; for
     * example, 1000 × 2.0 gives 2000 physical pixels. Returns 0 when there is no web view.
     */
    protected float getScaledContentHeight() {
        WebView webView = getWebView();
        if (webView != null) {
            final float scale = getResources().getDisplayMetrics().density;
            return webView.getContentHeight() * scale;
        } else {
            return 0.0f;
        }
    }

    // 页面加载开始回调
    private void notifyPageStarted(String url, Bitmap favicon) {
        onPageLoadStarted(url, favicon);
    }

    // 页面加载结束回调
    private void handlePageFinished(String url) {
        // 页面高度回调
        float contentHeight = getScaledContentHeight();
        // A zero height, for example before layout, is ignored, so the field keeps the last
        // non-zero value.
        if (contentHeight != 0.0f) {
            if (this.contentHeight != contentHeight) {
                this.contentHeight = contentHeight;
            }
        }

        // 页面完成回调
        onPageLoaded(url);
    }

    // 注册JS跨域方法
    private void registerJsBridgeHandlers() {
        // goreturn
        registerHandler("goreturn", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                // The page is finished right after the auth outcome is broadcast, whatever the
                // outcome was.
                if ("goreturn".equals(event)) {
                    handleGoreturn(data);
                    finish();
                }
            }
        });

        // 分享
        registerHandler("share", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("share".equals(event)) {
                    // A null result, from empty or malformed data, means no dialog is shown.
                    // Otherwise the parsed object stays in the share field for the dialog's
                    // actions.
                    parseShareData(data);
                    if (share != null) {
                        showShareActions();
                    }
                }
            }
        });

        // 授权
        registerHandler("authentication", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("authentication".equals(event)) {
                    String channel = AppConfig.getInstance().getChannel();
                    // Opens the configured channel URL in a new instance of this fragment; nothing
                    // happens if no channel is configured.
                    if (!TextUtils.isEmpty(channel)) {
                        openInFragment(SimpleWebFragment.this, channel);
                    }
                }
            }
        });

        // 问答
        registerHandler("answer", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("answer".equals(event)) {
                    try {
                        // A JSON "type" field picks the AppConfig call: for "voice" it depends on
                        // isTestMode, and for "text" it is onFragmentStop. Malformed JSON and
                        // unknown types do nothing.
                        YLResult.JSBridgeData jsonData = new Gson().fromJson(data, YLResult.JSBridgeData.class);
                        if (jsonData != null) {
                            if ("voice".equals(jsonData.type)) {
                                if (AppConfig.getInstance().isTestMode()) {
                                    AppConfig.getInstance().onFragmentPause(SimpleWebFragment.this, null);
                                } else {
                                    AppConfig.getInstance().onFragmentResume(SimpleWebFragment.this, null);
                                }
                            } else if ("text".equals(jsonData.type)) {
                                AppConfig.getInstance().onFragmentStop(SimpleWebFragment.this, null);
                            }
                        }
                    } catch (JsonSyntaxException ignored) {}
                }
            }
        });

        // 问答介绍
        registerHandler("answer_introduce", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("answer_introduce".equals(event)) {
                    try {
                        // "voice_introduce" maps to onFragmentInit and "text_introduce" to
                        // onFragmentCreate; other types and malformed JSON are ignored.
                        YLResult.JSBridgeData jsonData = new Gson().fromJson(data, YLResult.JSBridgeData.class);
                        if (jsonData != null) {
                            if ("voice_introduce".equals(jsonData.type)) {
                                AppConfig.getInstance().onFragmentInit(SimpleWebFragment.this, null);
                            } else if ("text_introduce".equals(jsonData.type)) {
                                AppConfig.getInstance().onFragmentCreate(SimpleWebFragment.this, null);
                            }
                        }
                    } catch (JsonSyntaxException ignored) {}
                }
            }
        });

        // index
        registerHandler("index", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("index".equals(event)) {
                    try {
                        YLResult.JSBridgeData jsonData = new Gson().fromJson(data, YLResult.JSBridgeData.class);
                        if (jsonData != null) {
                            // "help" also sends the device id as a tracking event after notifying
                            // AppConfig; "fw_list" only notifies.
                            if ("help".equals(jsonData.type)) {
                                AppConfig.getInstance().onFragmentAttached(SimpleWebFragment.this);
                                trackEvent(AppConfig.getInstance().getDeviceId());
                            } else if ("fw_list".equals(jsonData.type)) {
                                AppConfig.getInstance().onFragmentSave(SimpleWebFragment.this, null);
                            }
                        }
                    } catch (JsonSyntaxException ignored) {}
                }
            }
        });

        // 微信小程序
        registerHandler("wx_mini_program", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("wx_mini_program".equals(event)) {
                    // The payload is ignored; any event with this name triggers the same call.
                    AppConfig.getInstance().onBundleRestored(null);
                }
            }
        });

        // 修改处方单
        registerHandler("change_prescription", new JsBridgeHandler() {
            @Override
            public void handle(String event, String data) {
                if ("change_prescription".equals(event)) {
                    try {
                        JSONObject json = new JSONObject(data);
                        String oid = json.optString("order_id", "");
                        String ono = json.optString("order_no", "");
                        String pid = json.optString("pres_id", "");
                        // All three ids must be non-empty. A payload missing any of them, or one
                        // that is not valid JSON, is dropped silently.
                        if (!TextUtils.isEmpty(oid) && !TextUtils.isEmpty(ono) && !TextUtils.isEmpty(pid)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("order_id", oid);
                            bundle.putString("order_no", ono);
                            bundle.putString("pres_id", pid);
                            AppConfig.getInstance().onFragmentDestroy(SimpleWebFragment.this, bundle);
                        }
                    } catch (JSONException ignored) {}
                }
            }
        });
    }

    /** 分享 <start> */

    private ShareResult.Share share;
    /**
     * Runs dismissAction only if one is set; showShareActions and each share action clear it, so a
     * dismiss after choosing an action runs nothing.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dismissAction != null) dismissAction.run();
        }
    };
    private Runnable dismissAction;

    /**
     * Each action runnable reads the share field when tapped, not when the dialog is built, so a
     * later "share" event before the tap changes what gets shared. Opening the dialog sends one
     * tracking event, and each action sends its own.
     */
    private void showShareActions() {
        dismissAction = null;

        ShareActionsFragment shareActions = new ShareActionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FrameTitle", share.getFrameTitle());
        shareActions.setArguments(bundle);

        shareActions.setWxAction(new Runnable() {
            @Override
            public void run() {
                dismissAction = null;
                shareToWeChatSession(share);
                trackEvent(AppConfig.getInstance().getShareContent());
            }
        });

        shareActions.setTimelineAction(new Runnable() {
            @Override
            public void run() {
                dismissAction = null;
                shareToWeChatTimeline(share);
                trackEvent(AppConfig.getInstance().getShareUrl());
            }
        });

        shareActions.setQqAction(new Runnable() {
            @Override
            public void run() {
                dismissAction = null;
                shareToQq(share);
                trackEvent(AppConfig.getInstance().getShareImageUrl());
            }
        });

        shareActions.setCopyAction(new Runnable() {
            @Override
            public void run() {
                dismissAction = null;
                copyShareUrl(share);
                trackEvent(AppConfig.getInstance().getShareCopyLink());
            }
        });

        showDialogWithDismiss(shareActions, dismissListener);

        trackEvent(AppConfig.getInstance().getShareTitle());
    }

    /**
     * An empty string or invalid JSON leaves share null; Gson also returns null for the literal
     * "null", which has the same effect.
     */
    private void parseShareData(String data) {
        if (TextUtils.isEmpty(data))  {
            share = null;
        } else {
            try {
                share = new Gson().fromJson(data, ShareResult.Share.class);
            } catch (JsonSyntaxException e) {
                share = null;
            }
        }
    }

    /**
     * An empty URL delivers null right away with no loading indicator. Otherwise, each final
     * callback (response, failure, no network) hides the loading indicator and delivers the bitmap
     * or null.
     */
    private void loadShareImage(String imgUrl, BitmapCallback callback) {
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().loadBitmap(imgUrl, new ApiCallback<Bitmap>() {
                @Override
                public void onResponse(ApiRequest<Bitmap> request, @Nullable Bitmap bitmap) {
                    handleBitmap(request, bitmap);
                }

                @Override
                public void onWaiting(ApiRequest<Bitmap> request) {
                    showLoading();
                }

                @Override
                public void onRequest(ApiRequest<Bitmap> request) {
                    showLoading();
                }

                // Not an override; onResponse delegates here, and a null bitmap from the loader is
                // passed through so the sender falls back to the default icon.
                public void handleBitmap(ApiRequest<Bitmap> request, @Nullable Bitmap bitmap) {
                    hideLoading();
                    if (callback != null) {
                        callback.onBitmapReady(bitmap);
                    }
                }

                @Override
                public void onFailure(ApiRequest<Bitmap> request, Throwable error) {
                    hideLoading();
                    if (callback != null) {
                        callback.onBitmapReady(null);
                    }
                }

                @Override
                public void onNoNetwork(ApiRequest<Bitmap> request) {
                    hideLoading();
                    if (callback != null) {
                        callback.onBitmapReady(null);
                    }
                }
            });
        } else if (callback != null) {
            callback.onBitmapReady(null);
        }
    }

    /**
     * With no image URL, the flag is true, so the default icon decoded in sendWeChatSession is
     * recycled after thumbnailing. A loaded bitmap is sent with false so compressThumbnail does
     * not recycle it.
     */
    private void shareToWeChatSession(final ShareResult.Share share) {
        if (share != null) {
            String imgUrl = share.getImgUrl();
            if (TextUtils.isEmpty(imgUrl)) {
                sendWeChatSession(share, null, true);
            } else {
                loadShareImage(imgUrl, new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        sendWeChatSession(share, bitmap, false);
                    }
                });
            }
        }
    }

    /**
     * Same image handling as the session share; only the target scene and the title fallback
     * differ.
     */
    private void shareToWeChatTimeline(final ShareResult.Share share) {
        if (share != null) {
            String imgUrl = share.getImgUrl();
            if (TextUtils.isEmpty(imgUrl)) {
                sendWeChatTimeline(share, null, true);
            } else {
                loadShareImage(imgUrl, new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        sendWeChatTimeline(share, bitmap, false);
                    }
                });
            }
        }
    }

    private void sendWeChatSession(ShareResult.Share share, Bitmap bitmap, boolean bitmapDefaultBiggie) {
        if (share != null) {
            // Fallback text is the share name followed by the user id, with no separator; for
            // example "Clinic" and "42" give "Clinic42". It fills a missing title or description.
            String DEF = String.format(Locale.CHINESE, "%s%s", share.getName(), AppConfig.getInstance().getUserId());
            Context mContext = getActivity();
            if (mContext != null) {
                // The current web view is passed to AppConfig before the message is built, and
                // only when an activity is attached.
                AppConfig.getInstance().onWebViewCreated(getWebView());

                WXWebpageObject uri = new WXWebpageObject();
                uri.webpageUrl = share.getUrl();

                WXMediaMessage msg = new WXMediaMessage(uri);
                msg.title = TextUtils.isEmpty(share.getTitle()) ? DEF : share.getTitle();
                msg.description = TextUtils.isEmpty(share.getDesc()) ? DEF : share.getDesc();

                if (bitmap == null) {
                    // A null bitmap, from a failed load or no image URL, is replaced with the
                    // app's default icon. If that also decodes to null, the message goes out with
                    // no thumbnail.
                    bitmap = BitmapFactory.decodeResource(getResources(), AppConfig.getInstance().getDefaultIconRes());
                }

                if (bitmap != null) {
                    msg.thumbData = compressThumbnail(bitmap, bitmapDefaultBiggie);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("webpage");
                req.message = msg;
                // WXSceneSession sends the page to a single chat, while the timeline variant below
                // uses WXSceneTimeline.
                req.scene = SendMessageToWX.Req.WXSceneSession;

                AppConfig.getInstance().onWeChatShare(req);
            }
        }
    }

    private void sendWeChatTimeline(ShareResult.Share share, Bitmap bitmap, boolean bitmapDefaultBiggie) {
        if (share != null) {
            String DEF = String.format(Locale.CHINESE, "%s%s", share.getName(), AppConfig.getInstance().getUserId());
            Context mContext = getActivity();
            if (mContext != null) {
                AppConfig.getInstance().onWebViewCreated(getWebView());

                WXWebpageObject uri = new WXWebpageObject();
                uri.webpageUrl = share.getUrl();

                WXMediaMessage msg = new WXMediaMessage(uri);
                // Title fallback order for the timeline: dedicated timeline title, then the
                // regular title, then the name+user-id default.
                String timeLineTitle = share.getTimeLineTitle();
                if (TextUtils.isEmpty(timeLineTitle)) {
                    timeLineTitle = TextUtils.isEmpty(share.getTitle()) ? DEF : share.getTitle();
                }
                msg.title = timeLineTitle;
                msg.description = TextUtils.isEmpty(share.getDesc()) ? DEF : share.getDesc();

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), AppConfig.getInstance().getDefaultIconRes());
                }

                if (bitmap != null) {
                    msg.thumbData = compressThumbnail(bitmap, bitmapDefaultBiggie);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

                AppConfig.getInstance().onWeChatShare(req);
            }
        }
    }

    private void shareToQq(final ShareResult.Share share) {
        if (share != null) {
            Context context = getContext();
            // Each missing dependency (context, application context, QQ client, activity) ends the
            // share silently with no callback.
            if (context == null) return;
            Context appContext = context.getApplicationContext();
            if (appContext == null) return;
            QqShareClient tencent = QqShareClient.createInstance(AppConfig.getInstance().getSessionId(), appContext);
            if (tencent != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    String DEF = String.format(Locale.CHINESE, "%s%s", share.getName(), AppConfig.getInstance().getUserId());

                    Bundle bundle = new Bundle();
                    bundle.putInt("req_type", 1);
                    bundle.putString("title", TextUtils.isEmpty(share.getTitle()) ? DEF : share.getTitle());
                    bundle.putString("summary", TextUtils.isEmpty(share.getDesc()) ? DEF : share.getDesc());

                    String shareIconUrl = "";
                    String imgUrl = share.getImgUrl();
                    if (TextUtils.isEmpty(imgUrl)) {
                        // Without an image URL, the default icon is written as a JPEG to
                        // share_icon.jpg in the cache dir, but only when storage permission checks
                        // out. Any old file is deleted first so createNewFile can succeed.
                        if (PermissionUtils.checkStoragePermission(new PermissionRequester())) {
                            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), AppConfig.getInstance().getDefaultIconRes());
                            if (iconBitmap != null) {
                                File iconFile = new File(AppConfig.getInstance().getCacheDir() + "/share_icon.jpg");
                                if (iconFile.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    iconFile.delete();
                                }
                                try {
                                    if (iconFile.createNewFile()) {
                                        try (FileOutputStream out = new FileOutputStream(iconFile)) {
                                            if (iconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                                                shareIconUrl = iconFile.getAbsolutePath();
                                            }
                                        }
                                    }
                                } catch (IOException ignored) {}
                            }
                        }
                        // If the permission check, decode, file creation or compression fails, the
                        // path stays empty and no image key is added, so QQ gets the share without
                        // one.
                        if (!TextUtils.isEmpty(shareIconUrl)) {
                            bundle.putString("imageLocalUrl", shareIconUrl);
                        }
                    } else {
                        bundle.putString("imageUrl", imgUrl);
                    }
                    bundle.putString("targetUrl", share.getUrl());
                    bundle.putString("appName", getResString(R.string.app_name));

                    // The result arrives on shareCallback, which onActivityResult also feeds for
                    // this share.
                    tencent.shareToQQ(getActivity(), bundle, shareCallback);
                }
            }
        }
    }

    private void copyShareUrl(ShareResult.Share share) {
        Context context = getActivity();
        if (context != null && share != null) {
            String url = share.getUrl();
            // Nothing happens, and no toast is shown, when the URL is empty or the clipboard
            // service is unavailable.
            if (TextUtils.isEmpty(url)) return;
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return;
            cm.setPrimaryClip(ClipData.newPlainText("app-share-url", url));
            showToast(getResString(R.string.tip_text_x));
        }
    }

    private String buildTransactionId(String type) {
        // Appends the current time in milliseconds to the type, for example "webpage12345", so
        // each request gets a different transaction string; a null type yields the digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }

    /**
     * Takes the top-left square whose side is the shorter dimension, for example 0..600 of an
     * 800×600 image. It scales that square into an RGB_565 bitmap of at most 150 px a side and
     * returns it as JPEG bytes at quality 100. An 80×100 source gives an 80 px side, since it is
     * never upscaled. Equal sides take the else branch with the same result.
     */
    private byte[] compressThumbnail(Bitmap src, boolean bitmapDefaultBiggie) {
        // 裁剪成正方形
        int rw = src.getWidth();
        int rh = src.getHeight();

        int dw, dh;

        if (rh > rw) {
            dw = src.getWidth();
            dh = src.getWidth();
        } else {
            dw = src.getHeight();
            dh = src.getHeight();
        }

        // At most 150 px a side, so the JPEG stays within WeChat's 64 KB thumbnail limit.
        int side = Math.min(dw, 150);
        Bitmap tmp = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(tmp);
        Rect from = new Rect(0, 0, dw, dh);
        Rect to = new Rect(0, 0, side, side);
        canvas.drawBitmap(src, from, to, null);

        // 释放
        if (bitmapDefaultBiggie) {
            // Only bitmaps this class decoded itself (the flag set by the share methods) are
            // recycled here; bitmaps from the image loader are left to their owner.
            src.recycle();
        }

        // 二次压缩
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        tmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // The scaled bitmap is recycled only after its JPEG bytes are in the stream.
        tmp.recycle();

        byte[] bytes =  output.toByteArray();
        try {
            output.close();
        } catch (Exception ignored) {}
        return bytes;
    }

    /** 分享 <end> */

    private boolean handleImageLongPress(WebView.HitTestResult result) {
        // Returns true only when a dialog was shown, which consumes the long press. Other hit
        // types, or an image with no URL, fall through to the default handling.
        if (result == null) return false;

        int type = result.getType();

        boolean getImageUrl = (type == WebView.HitTestResult.IMAGE_TYPE)
                || (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);

        if (getImageUrl) {

            String imageUrl = result.getExtra();

            if (TextUtils.isEmpty(imageUrl)) {
                return false;
            } else {

                Bundle bundle = new Bundle();
                bundle.putString("ImageUrl", imageUrl);

                SaveImageFragment fragment = new SaveImageFragment();
                fragment.setArguments(bundle);

                // The image URL from the hit test is handed to the save dialog under "ImageUrl".
                showDialog(fragment);

                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Forwards page start and finish to the fragment after the base client runs, and skips the
     * call once the soft reference has been cleared.
     */
    public static class SimpleWebViewClient extends AppWebViewClient {

        protected SoftReference<SimpleWebFragment> fragmentRef;

        public SimpleWebViewClient(BaseActivity baseActivity, SimpleWebFragment fragment) {
            super(baseActivity);
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SimpleWebFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.notifyPageStarted(url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SimpleWebFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handlePageFinished(url);
            }
        }

    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected String getJsBridgeName() {
        // Name returned to the base class for the JS bridge; the page's bridge calls depend on it
        // staying the same.
        return "YLApp";
    }

    /**
     * Empty hook called from notifyPageStarted; subclasses override it to react to navigation
     * start.
     */
    protected void onPageLoadStarted(String url, Bitmap favicon) {}

    /**
     * Empty hook called at the end of handlePageFinished, after the content height has been
     * updated.
     */
    public void onPageLoaded(String url) {}

    /**
     * Public so subclasses can change the suffix that onViewReady appends to the user agent.
     */
    public String getUserAgentSuffix() {
        return "fenvatec-android-browser";
    }

    public static String appendIdentityParams(String url, String act_id) {
        // uid
        if (!url.contains("uid=")) {
            url = appendQueryParam(url, "uid", AppConfig.getInstance().getAppId());
        }

        // cuid
        if (!url.contains("cuid=")) {
            url = appendQueryParam(url, "cuid", AppConfig.getInstance().getAppId());
        }

        // act_id
        if (!url.contains("act_id=")) {
            url = appendQueryParam(url, "act_id", act_id);
        }

        return url;
    }

    /**
     * An empty key or value returns the URL unchanged. The value is URL-encoded (a space becomes
     * "+") and added with "&" if the URL has "?", otherwise with "?"; for example, "x?y=1", "k",
     * "a b" gives "x?y=1&k=a+b".
     */
    public static String appendQueryParam(String url, String key, String val) {
        if (TextUtils.isEmpty(key)) return url;
        if (TextUtils.isEmpty(val)) return url;
        try {
            val = URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}
        return url.contains("?") ? String.format(Locale.CHINESE, "%s&%s=%s", url, key, val) : String.format(Locale.CHINESE, "%s?%s=%s", url, key, val);
    }

    /**
     * True when the web view's current URL starts with the configured channel URL. It is false if
     * either is missing.
     */
    private boolean isAuthFinishUrl() {
        String loadUrl = (getWebView() == null) ? "" : getWebView().getUrl();
        if (TextUtils.isEmpty(loadUrl)) return false;

        String web_url = AppConfig.getInstance().getChannel();
        if (TextUtils.isEmpty(web_url)) return false;

        return loadUrl.startsWith(web_url);
    }

    /**
     * Checks the current URL's close_window parameter: "1" sends AuthFinish-Success and "2" sends
     * AuthFinish-Success-Part, and both return true. Events are sent as a side effect of the
     * check, so each back press on such a page broadcasts again.
     */
    private boolean shouldCloseWindow() {
        String loadUrl = (getWebView() == null) ? "" : getWebView().getUrl();
        if (TextUtils.isEmpty(loadUrl)) return false;

        try {
            Uri loadUri = Uri.parse(loadUrl);
            String close_window = loadUri.getQueryParameter("close_window");
            if ("1".equals(close_window)) {
                sendEvent("AuthFinish-Success", null);
                return true;
            } else if ("2".equals(close_window)) {
                sendEvent("AuthFinish-Success-Part", null);
                return true;
            } else {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    // 授权完成
    private void notifyAuthFinish() {
        // Only sent while on the channel page. The FragmentName is this instance's toString(), so
        // the sender can tell itself apart when the broadcast comes back.
        if (isAuthFinishUrl()) {
            Bundle bundle = new Bundle();
            bundle.putString("FragmentName", SimpleWebFragment.this.toString());
            sendEvent("AuthFinish", bundle);
        }
    }

    // goreturn
    private void handleGoreturn(String data) {
        // Nothing is broadcast unless the current page is the channel URL. There, "res" equal to
        // "authensuccess" means success, while any other value, a missing key or invalid JSON
        // sends AuthFinish-Goreturn.
        if (!isAuthFinishUrl()) return;
        try {
            JSONObject json = new JSONObject(data);
            String result = json.getString("res");
            if ("authensuccess".equals(result)) {
                sendEvent("AuthFinish-Success", null);
            } else {
                sendEvent("AuthFinish-Goreturn", null);
            }
        } catch (JSONException ignored) {
            sendEvent("AuthFinish-Goreturn", null);
        }
    }

    /** interface <start> */

    interface BitmapCallback {
        /**
         * Gets the loaded bitmap, or null when there is no URL, the load fails or there is no
         * network.
         */
        void onBitmapReady(Bitmap bitmap);
    }

    /** interface <end> */

    /** Tencent <start> */

    private ShareListener shareCallback = new ShareListener() {
        @Override
        public void onComplete(Object o) {
            WebView webView = getWebView();
            // A completed QQ share passes the current web view, possibly null, to AppConfig.
            AppConfig.getInstance().onWebViewDestroyed(webView);
        }

        @Override
        public void onError(ShareError uiError) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Toasts only if the fragment is still attached to an activity, since the callback
                // may arrive after it has left.
                Toast.makeText(activity, R.string.tip_wx_errcode_deny, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Same attachment check as onError, with the cancel message.
                Toast.makeText(activity, R.string.tip_wx_errcode_cancel, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /** Tencent <end> */

}
