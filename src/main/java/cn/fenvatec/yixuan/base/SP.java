/*
 * Holds the app's single configuration object, which registers itself with AppConfig when first
 * requested and keeps login, bound-device and upload-time values in a private SharedPreferences
 * file that init opens. saveUserAuthInfo and clearLoginData write the keys that getAppId, getToken
 * and getUserAuthInfo read back, so login state travels only through that stored JSON. Cache
 * clearing runs on a background thread guarded by a busy flag, and getDirFileSize sizes
 * directories recursively. The version check sends a request whose callback feeds promptUpdate,
 * which compares version codes and opens NewVersionUpdateActivity. A nested ContentProvider
 * exposes the login flag to other processes.
 */
package cn.fenvatec.yixuan.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.YLYixuanApplication;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.main.NewVersionUpdateActivity;
import cn.fenvatec.yixuan.result.AppVersionResult;
import cn.fenvatec.yixuan.result.UserInfoResult;
import cn.fenvatec.yixuan.wxapi.WXEntryActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.util.HashMap;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.AppConfig;
import unnamed.BuildInfo;
import unnamed.CacheManager;
import unnamed.PermissionRequester;
import unnamed.PermissionUtils;

public final class SP extends AppConfig {
    /**
     * Set while a background clear is running, so a second clearCache call returns at once instead
     * of starting another thread; it is reset once deletion and the CacheManager clear are done.
     */
    private boolean clearingCache = false;

    private SP() {
        // Registration happens only when SP.getInstance first loads InstanceHolder. Until then,
        // AppConfig does not hold this object.
        AppConfig.setInstance(this);
    }

    /**
     * Holder idiom: the JVM loads InstanceHolder on the first call, so the SP is built once, and
     * class initialization makes concurrent first callers see the same object.
     */
    public static SP getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Left empty; setup that needs the application is done in init.
     */
    @Override
    public void initialize() {
    }

    /**
     * The preference accessors all use the preferences field assigned here, so the application
     * calls this before reading or writing any stored value; createDirs follows once the file is
     * open.
     */
    public void init(BaseApplication application) {
        preferences = application.getApplicationContext().getSharedPreferences("YLYiXuanSP", Context.MODE_PRIVATE);

        createDirs();
    }

    /**
     * 返回当前登录用户的Uid
     *
     * @return Uid，未登录时为null
     */
    @Override
    public String getAppId() {
        // A null here comes only from getUserAuthInfo failing to parse; after clearLoginData the
        // stored JSON is "{}", which Gson turns into an empty object rather than null, so the uid
        // is then read from that empty object.
        UserInfoResult.UserAuthInfo info = getUserAuthInfo();
        if (info == null) return null;
        return info.getUid();
    }

    @Override
    public String getToken() {
        // Same lookup as getAppId, so the token is null only when no auth info object could be
        // parsed.
        UserInfoResult.UserAuthInfo info = getUserAuthInfo();
        return info == null ? null : info.getToken();
    }

    /**
     * Random digits that keep each downloaded package's file name apart.
     */
    public String getDownloadSuffix() {
        return generateCode();
    }

    /**
     * Where firmware images are downloaded to.
     */
    public String getDownloadDir() {
        // Shares the cache directory, so clearCache also deletes any downloaded packages sitting
        // directly in it.
        return getCacheDir();
    }

    @Override
    public String getSessionId() {
        // A fixed constant; nothing here reads preferences or login state.
        return "YOUR_QQ_APP_ID";
    }

    /**
     * 返回邀请文案
     */
    @Override
    public String getUserId() {
        return "邀请您一起加入\"示例应用\"！";
    }

    /**
     * 返回分享图标
     *
     * @return 分享图标图片资源
     */
    @Override
    public int getDefaultIconRes() {
        return R.drawable.ic_share_icon;
    }

    @Override
    public String getChannelId(Context context) {
        // Read from a string resource, so the value follows the resource configuration of the
        // given context.
        return context.getString(R.string.tip_text_y);
    }

    // 分享相关的统计事件名
    @Override
    public String getShareTitle() {
        return "homePage_activity_share";
    }

    @Override
    public String getShareContent() {
        return "homePage_activity_share_weixin";
    }

    @Override
    public String getShareUrl() {
        return "homePage_activity_share_circleOfFriends";
    }

    @Override
    public String getShareImageUrl() {
        return "homePage_activity_share_qqFriends";
    }

    @Override
    public String getShareCopyLink() {
        return "homePage_activity_share_copyLink";
    }

    @Override
    public void onWeChatShare(SendMessageToWX.Req request) {
        // 跳转到微信分享
        WXEntryActivity.sendWxRequest(request);
    }

    /**
     * Writes use apply, so getters see the new value at once while the disk write happens in the
     * background. This key and the address, mid and upload-time keys below are reset to empty
     * strings by clearLoginData.
     */
    public void setBindDeviceName(String value) {
        preferences.edit().putString("OClean-Bind-Device-Name", value).apply();
    }

    public String getBindDeviceName() {
        // Returns an empty string, not null, when nothing is bound or after logout.
        return preferences.getString("OClean-Bind-Device-Name", "");
    }

    public void setBindDeviceAddress(String value) {
        preferences.edit().putString("OClean-Bind-Device-Address", value).apply();
    }

    public String getBindDeviceAddress() {
        return preferences.getString("OClean-Bind-Device-Address", "");
    }

    public void setBindDeviceMid(String value) {
        preferences.edit().putString("OClean-Bind-Device-Mid", value).apply();
    }

    public String getBindDeviceMid() {
        return preferences.getString("OClean-Bind-Device-Mid", "");
    }

    public void setUploadBrushDataTime(String value) {
        preferences.edit().putString("OClean-Upload-Brush-Data-Time", value).apply();
    }

    public String getUploadBrushDataTime() {
        return preferences.getString("OClean-Upload-Brush-Data-Time", "");
    }

    /**
     * No method in this class writes this key and clearLoginData does not reset it; the getter
     * returns an empty string while it is unset.
     */
    public String getSoftClearBrushData() {
        return preferences.getString("OClean-Soft-Clear-Brush-Data", "");
    }

    /**
     * A null argument still marks the user as logged in but stores "{}", so getUserAuthInfo then
     * returns an empty object instead of null.
     */
    public void saveUserAuthInfo(UserInfoResult.UserAuthInfo userAuthInfo) {
        String json = "{}";
        if (userAuthInfo != null) {
            json = new Gson().toJson(userAuthInfo);
        }
        // Both values go into one editor, so is_login and the auth JSON are applied together.
        preferences.edit().putBoolean("is_login", true).putString("user_auth_info", json).apply();
    }

    /**
     * Logout: is_login goes false, the cached auth, status, user and banner JSON become "{}" so
     * later parses see empty objects, the bound-device and upload-time keys become empty strings,
     * and show_network_mobile_tip is set back to true.
     */
    public void clearLoginData() {
        preferences.edit()
                .putBoolean("is_login", false)
                .putBoolean("show_network_mobile_tip", true)
                .putString("user_auth_info", "{}")
                .putString("user_status_info", "{}")
                .putString("user_info", "{}")
                .putString("app_banners", "{}")
                .putString("OClean-Bind-Device-Name", "")
                .putString("OClean-Bind-Device-Address", "")
                .putString("OClean-Bind-Device-Mid", "")
                .putString("OClean-Upload-Brush-Data-Time", "")
                .apply();
    }

    /**
     * Parses the stored JSON with a fresh Gson on each call, defaulting to "{}" when the key is
     * absent. Malformed JSON is swallowed and reported as null, so callers handle null as well as
     * an empty object.
     */
    public UserInfoResult.UserAuthInfo getUserAuthInfo() {
        try {
            return new Gson().fromJson(preferences.getString("user_auth_info", "{}"), UserInfoResult.UserAuthInfo.class);
        } catch (JsonSyntaxException ignored) {
        }
        return null;
    }

    // 清理缓存
    public void clearCache(final Runnable onStart, final Runnable onFinish) {
        // Without storage permission nothing runs, not even onStart or onFinish, so a caller
        // waiting for onFinish gets no callback.
        if (!PermissionUtils.checkStoragePermission(new PermissionRequester())) {
            BuildInfo.logError("SP", "ClearCache - No Storage Permission.");
            return;
        }
        // Checked after the permission test; a call made while a clear is in progress also returns
        // without invoking either callback.
        if (clearingCache) return;
        clearingCache = true;
        if (null != onStart)
            onStart.run();
        // onStart runs on the caller's thread, but the deletion and onFinish run on this new
        // thread, so an onFinish that touches views has to post to the main thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(SP.getInstance().getCacheDir());
                if (dir.exists() && dir.isDirectory()) {
                    // Only direct children are deleted; File.delete on a non-empty subdirectory
                    // fails and its result is ignored, so nested content can remain. A null list
                    // from an unreadable directory skips deletion.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                }
                CacheManager.getInstance().clear();
                // Reset before onFinish runs, so the callback itself may start another clear.
                clearingCache = false;
                if (null != onFinish) onFinish.run();
            }
        }).start();
    }

    // 计算文件或目录大小（MB）
    public static float getDirFileSize(File dir) {
        // Returns megabytes by summing file lengths recursively; for example a folder holding
        // files of 1,048,576 and 524,288 bytes gives 1.0 + 0.5 = 1.5. A missing path gives 0.
        float size = 0.0f;
        // The permission check repeats on every recursive call, once for each file and directory
        // visited; without permission the result is 0.
        if (!PermissionUtils.checkStoragePermission(new PermissionRequester())) {
            BuildInfo.logError("SP", "GetDirFileSize - No Storage Permission.");
            return size;
        }
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles returns null when the directory cannot be read; such a directory then
                // adds nothing to the total.
                if (files != null) {
                    for (File f : files) {
                        size += getDirFileSize(f);
                    }
                }
            } else {
                size = dir.length() / 1024.0f / 1024.0f;
            }
        }
        return size;
    }

    // 检查应用版本更新
    public void checkAppVersion(final BaseActivity activity) {
        checkAppVersionAndNotify(activity, false);
    }

    /**
     * With notifyUser false the check is silent: no loading dialog and no toasts. An available update
     * still opens the update screen through promptUpdate.
     */
    public void checkAppVersionAndNotify(final BaseActivity activity, final boolean notifyUser) {
        // A null activity makes the call a no-op, since the request, dialogs and toasts all go
        // through it.
        if (null == activity) return;
        // Sends checkAppVersion with an empty parameter map; every user-visible reaction below is
        // gated by notifyUser, except opening the update screen.
        activity.request(AppCBSApi.class, "checkAppVersion", new HashMap<String, Object>()
                , new ApiCallback<AppVersionResult>() {
                    @Override
                    public void onWaiting(ApiRequest<AppVersionResult> request) {
                        // onWaiting and onRequest do the same thing: show the loading dialog and,
                        // 500 ms later on the main looper, replace its tip with the checking text.
                        if (notifyUser) {
                            activity.showSimpleLoadDialog();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.updateSimpleLoadDialogTip(activity.getString(R.string.dialog_text_12));
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onRequest(ApiRequest<AppVersionResult> request) {
                        if (notifyUser) {
                            activity.showSimpleLoadDialog();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.updateSimpleLoadDialogTip(activity.getString(R.string.dialog_text_12));
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onResponse(ApiRequest<AppVersionResult> request, @Nullable AppVersionResult object) {
                        // A successful response, including one whose body is null, goes through
                        // handleVersionResult.
                        handleVersionResult(request, object);
                    }

                    @Override
                    public void onFailure(ApiRequest<AppVersionResult> request, Throwable t) {
                        // Only the loud variant closes the dialog and toasts here, matching that
                        // only it opened a dialog.
                        if (notifyUser) {
                            activity.closeSimpleLoadDialog();
                            activity.toast(activity.getString(R.string.error_network_error_tip));
                        }
                    }

                    @Override
                    public void onNoNetwork(ApiRequest<AppVersionResult> request) {
                        if (notifyUser) {
                            activity.closeSimpleLoadDialog();
                            activity.toast(activity.getString(R.string.dialog_text_m2));
                        }
                    }

                    // Closes the dialog first in loud mode. A successful result goes to
                    // promptUpdate without a dismiss callback, and when that returns false the
                    // dialog_text_11 toast appears in loud mode; an unsuccessful result toasts the
                    // server's message; a null result toasts the network-error tip.
                    public void handleVersionResult(ApiRequest<AppVersionResult> request, @Nullable AppVersionResult result) {
                        if (notifyUser) {
                            activity.closeSimpleLoadDialog();
                        }
                        if (null != result) {
                            if (result.isSuccess()) {
                                if (!promptUpdate(activity, result.getVersion(), null)) {
                                    if (notifyUser) {
                                        activity.toast(activity.getString(R.string.dialog_text_11));
                                    }
                                }
                            } else {
                                if (notifyUser) {
                                    activity.toast(result.getMsg());
                                }
                            }
                        } else {
                            if (notifyUser) {
                                activity.toast(activity.getString(R.string.error_network_error_tip));
                            }
                        }
                    }
                });
    }

    // 更新版本提示
    public boolean promptUpdate(BaseActivity activity, final AppVersionResult.Version version, final Runnable onDismiss) {
        // Returns true whenever the server's versionCode is higher than the installed one;
        // otherwise onDismiss runs at once and false is returned. For example installed 41 and
        // server 42 opens the update screen, while 42 against 42 calls onDismiss and returns
        // false. A null activity or version also runs onDismiss.
        if (null != activity && null != version) {
            PackageManager pm = activity.getPackageManager();
            // If the package lookup fails, currentVersion stays 0, so any positive server code
            // counts as newer.
            int currentVersion = 0;
            try {
                PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
                currentVersion = info.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (version.getApkVersionCode() > currentVersion) {
                // An apkUpdate value of exactly 1 marks the update as forced; any other value
                // makes it optional.
                boolean froceUpdate = version.getApkUpdate() == 1;
                Bundle args = new Bundle();
                args.putString("VersionName", version.getApkVersionName());
                args.putCharSequence("VersionDesc", version.getApkDescription());
                args.putString("Url", version.getApkUrl());
                args.putBoolean("FroceUpdate", froceUpdate);

                // 如果是强制更新，不设Dismiss监听了
                if (froceUpdate) {
                    YLYixuanApplication app = (YLYixuanApplication) YLYixuanApplication.getApp();
                    if (app != null) {
                        // Clears any dismiss callback left in the static slot by an earlier
                        // optional prompt; onDismiss is not passed on in the forced path. If
                        // getApp returns null no screen starts, yet true is still returned.
                        NewVersionUpdateActivity.setDismissCallback(null);
                        Intent intent = new Intent(activity, NewVersionUpdateActivity.class);
                        intent.putExtras(args);
                        activity.startActivity(intent);
                    }
                } else {
                    // The callback is stored statically before startActivity so it is in place
                    // when the screen is dismissed; wrapping onDismiss lets a null onDismiss be
                    // passed safely through the check inside.
                    NewVersionUpdateActivity.setDismissCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (null != onDismiss) {
                                onDismiss.run();
                            }
                        }
                    });
                    Intent intent = new Intent(activity, NewVersionUpdateActivity.class);
                    intent.putExtras(args);
                    activity.startActivity(intent);
                }

                return true;
            } else {
                if (null != onDismiss) {
                    onDismiss.run();
                }
            }
        } else {
            if (null != onDismiss) {
                onDismiss.run();
            }
        }
        return false;
    }

    /**
     * Answers a single question through getType; query, insert, delete and update do nothing and
     * report no rows or no result.
     */
    public static final class SPContentProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                            @Nullable String selection, @Nullable String[] selectionArgs,
                            @Nullable String sortOrder) {
            return null;
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            // Only the cn.fenvatec.yixuan.SharedPreferences authority with path /isLogin is
            // answered, as "true" or "false" from isLogin; any other authority or path gives null.
            // getType returns a plain String, so no Cursor is built.
            if ("cn.fenvatec.yixuan.SharedPreferences".equals(uri.getAuthority())) {
                // /isLogin
                if ("/isLogin".equals(uri.getPath())) {
                    return String.valueOf(SP.getInstance().isLogin());
                }
            }
            return null;
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
            return null;
        }

        @Override
        public int delete(@NonNull Uri uri, @Nullable String selection,
                          @Nullable String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(@NonNull Uri uri, @Nullable ContentValues values,
                          @Nullable String selection, @Nullable String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Its static field is initialized when the class is first used, which makes getInstance lazy
     * and registers the SP with AppConfig at that moment.
     */
    static class InstanceHolder {
        private static final SP instance = new SP();
    }
}
