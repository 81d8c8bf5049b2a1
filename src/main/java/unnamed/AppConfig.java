/*
 * Abstract, process-wide app configuration: a subclass registers itself through setInstance, and
 * other code reaches it with getInstance. The constructor fixes the external-storage app and cache
 * directory paths. Login, guide and server-environment flags live in a SharedPreferences field,
 * which the subclass must assign before any method that reads it runs. The remaining methods are
 * overridable defaults for identity, sharing and push values, plus empty hooks for fragment,
 * WebView, sharing and page-view events. The base defaults are empty strings, false or 0, except
 * getChannel, which returns null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.webkit.WebView;

import com.dalritec.core.base.BaseFragment;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.util.Random;

public abstract class AppConfig {
    private static AppConfig instance;

    protected static boolean debugMode;

    protected final String appDir;
    protected final String cacheDir;

    protected int pageIndex = 0;
    protected int pageCount = 0;

    protected int loadState = 0;

    protected int errorCode = 0;

    protected long lastSyncTime = 0;
    protected long startTime = 0;
    protected int totalSize = 0;

    protected SharedPreferences preferences;

    protected Random random = new Random();

    protected AppConfig() {
        // For example, the storage root /storage/emulated/0 gives /storage/emulated/0/fenvatec and
        // /storage/emulated/0/fenvatec/cache.
        appDir = Environment.getExternalStorageDirectory().toString() + "/fenvatec";
        cacheDir = appDir + "/cache";
    }

    /**
     * Only one instance is held, and a later call replaces it. getInstance returns null until this
     * has run.
     */
    protected static void setInstance(AppConfig instance) {
        AppConfig.instance = instance;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public abstract String getAppId();

    public abstract void initialize();

    /**
     * The signed-in user's token, which the request layer sends with the uid; "" when signed out.
     */
    public String getToken() {
        return "";
    }

    /**
     * Does nothing if the storage permission check fails. Directories that already exist are left
     * as they are.
     */
    public void createDirs() {
        if (PermissionUtils.checkStoragePermission(new PermissionRequester())) {
            File dirFile = new File(appDir);
            if (!dirFile.exists()) dirFile.mkdirs();
            dirFile = new File(cacheDir);
            if (!dirFile.exists()) dirFile.mkdirs();
        }
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Appends seven independent decimal digits, so leading zeros survive (digits 0,3,8,1,9,2,6
     * give "0381926"). Two calls can return the same code.
     */
    public String generateCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    /**
     * Returns true only while the flag is absent or true, then stores false. apply writes to disk
     * in the background but updates the in-memory value at once, so a call right after this one
     * already returns false.
     */
    public boolean takeShowGuide() {
        boolean isShow = preferences.getBoolean("show_guide", true);
        preferences.edit().putBoolean("show_guide", false).apply();
        return isShow;
    }

    public boolean isLogin() {
        return preferences.getBoolean("is_login", false);
    }

    /**
     * An unset key yields "default", which resolves by build type: release builds get "release",
     * beta builds "test-a" and all others "develop". A value stored by one of the use…Url methods
     * is returned as it is.
     */
    public String getUrlType() {
        String type = preferences.getString("app_url_type", "default");
        if ("default".endsWith(type))
            if (BuildInfo.isReleaseBuild()) return "release";
            else if (BuildInfo.isBetaBuild()) return "test-a";
            else return "develop";
        else return type;
    }

    /**
     * The stored type overrides the build-based choice in getUrlType until another use…Url call
     * replaces it.
     */
    public void useReleaseUrl() {
        preferences.edit().putString("app_url_type", "release").apply();
    }

    public void useDevelopUrl() {
        preferences.edit().putString("app_url_type", "develop").apply();
    }

    public void useTestAUrl() {
        preferences.edit().putString("app_url_type", "test-a").apply();
    }

    public void useTestBUrl() {
        preferences.edit().putString("app_url_type", "test-b").apply();
    }

    public boolean isTestMode() {
        return false;
    }

    public String getSessionId() {
        return "";
    }

    /**
     * Unlike the other string getters, this one returns null, so callers must handle null.
     */
    public String getChannel() {
        return null;
    }

    public String getChannelId(Context c) {
        return "";
    }

    public String getShareTitle() {
        return "";
    }

    public String getShareContent() {
        return "";
    }

    public String getShareUrl() {
        return "";
    }

    public String getShareImageUrl() {
        return "";
    }

    public String getShareCopyLink() {
        return "";
    }

    public String getPushToken() {
        return "";
    }

    public String getDeviceId() {
        return "";
    }

    /**
     * 0 is never a valid resource ID, so no icon is supplied unless a subclass overrides this.
     */
    @DrawableRes
    public int getDefaultIconRes() {
        return 0;
    }

    public String getUserId() {
        return "";
    }

    /**
     * UrlInterceptor's default callback calls this, and it passes a null context once its soft
     * reference has been cleared.
     */
    public void recordPageView(Context c, String url, String title, String type) {
    }

    public void onBundleRestored(Bundle bundle) {
    }

    public void onWebViewCreated(WebView webView) {
    }

    public void onFragmentAttached(BaseFragment fragment) {
    }

    public void onFragmentInit(BaseFragment fragment, Bundle savedInstanceState) {
    }

    public void onFragmentCreate(BaseFragment fragment, Bundle savedInstanceState) {
    }

    public void onFragmentResume(BaseFragment fragment, Bundle savedInstanceState) {
    }

    public void onFragmentPause(BaseFragment fragment, Bundle savedInstanceState) {
    }

    public void onFragmentStop(BaseFragment fragment, Bundle savedInstanceState) {
    }

    public void onFragmentSave(BaseFragment fragment, Bundle outState) {
    }

    public void onFragmentDestroy(BaseFragment fragment, Bundle savedInstanceState) {
    }

    public void onWeChatShare(SendMessageToWX.Req request) {
    }

    public void onWebViewDestroyed(WebView webView) {
    }
}
