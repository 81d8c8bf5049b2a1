/*
 * Opens web pages as the app does, by starting YXFragmentContainer with a fragment class name, a
 * load URL and a banner id in the intent, then drives them through Robolectric shadows: the
 * WebView's last loaded URL, its chrome and view clients, the "YLApp" JavaScript bridge, back
 * presses, and the share and save fragments found by class-name tag. The tests cover the banner id
 * added to URLs, leaving for the outside browser, history and close handling, sharing to the
 * clipboard, WeChat and QQ, saving a long-pressed image, the service tab's own links, and the
 * WeChat response screen.
 */
package cn.fenvatec.yixuan.base;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.bridge.BaseWebFragment;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import cn.fenvatec.common.SaveImageFragment;
import cn.fenvatec.common.ShareActionsFragment;
import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.main.MainServiceFragment;
import cn.fenvatec.yixuan.wxapi.WXEntryActivity;
import unnamed.QqShareClient;
import unnamed.UrlConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17, J12, J18, J19, J21: web pages opened the way the app opens them (a web fragment in
 * YXFragmentContainer).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every page gets banner id 7; the first test shows it added as act_id, and the browser-target
     * test shows an existing act_id kept.
     */
    private YXFragmentContainer open(Class<? extends Fragment> page, String url) {
        Intent intent = new Intent(app, YXFragmentContainer.class)
                .putExtra(BaseActivity.EXTRA_FRAGMENT, page.getName())
                .putExtra("BaseWebFragment.LoadUrl", url)
                .putExtra("SimpleWebFragment.BannerId", "7");
        YXFragmentContainer activity = Robolectric.buildActivity(YXFragmentContainer.class, intent).setup().get();
        // Runs queued main-looper work so the fragment has loaded its page before callers look at
        // it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(YXFragmentContainer activity) {
        // Takes the container's first fragment as the web page.
        return ((BaseWebFragment) activity.getSupportFragmentManager().getFragments().get(0)).getWebView();
    }

    private static <F extends Fragment> F shown(YXFragmentContainer activity, Class<F> type) {
        // Fragments are found by a tag equal to their class name; the result is null when none is
        // showing.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string, regardless of
     * visibility.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** A page that counts how often it hears that it closes. */
    public static class ClosingPage extends YXWebFragment {
        /**
         * Counts each onClose call before handing on to YXWebFragment.
         */
        int closes;

        @Override
        public void onClose(Bundle extra) {
            closes++;
            super.onClose(extra);
        }
    }

    private static int closes(YXFragmentContainer activity) {
        return ((ClosingPage) activity.getSupportFragmentManager().getFragments().get(0)).closes;
    }

    private static BaseWebFragment bridge(WebView web) {
        // The object registered as the "YLApp" JavaScript interface is the page's BaseWebFragment,
        // so bridge calls can be made on it directly.
        return (BaseWebFragment) shadowOf(web).getJavascriptInterface("YLApp");
    }

    @Test
    public void pageLoadsWithItsBannerIdOnceAndTheBridgeRunsHandlersOnTheMainThread() {
        YXFragmentContainer activity = open(YXWebFragment.class, "https://h5.example/page?x=1");
        WebView web = webView(activity);
        // act_id=7 is joined with & because the URL already has a query.
        assertEquals("https://h5.example/page?x=1&act_id=7", shadowOf(web).getLastLoadedUrl());
        // The user agent carries the app's browser suffix.
        assertTrue(web.getSettings().getUserAgentString().endsWith("ylyixuan-android-browser"));

        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page title");
        // YXWebResultHandler passes the title on to the container's toolbar.
        assertTrue(shows(activity.getToolbar(), "Page title"));

        bridge(web).callHandler("goreturn", "{}");
        // The goreturn handler does not finish at once: the finish waits on the main looper and
        // only happens after idle.
        assertFalse(activity.isFinishing());
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browserTargetOpensOutsideAndClosesAndPresentParamsStay() {
        YXFragmentContainer activity = open(YXWebFragment.class, "https://h5.example/page?act_id=3&__target__=browser");
        // The page still loads exactly as given, act_id=3 kept rather than replaced by 7, and the
        // __target__=browser flag sends a VIEW intent outside and closes the container.
        assertEquals("https://h5.example/page?act_id=3&__target__=browser", shadowOf(webView(activity)).getLastLoadedUrl());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsThroughHistoryThenClosesAndCloseWindowClosesAtOnceEachClosingPageHearingIt() {
        YXFragmentContainer activity = open(ClosingPage.class, "https://h5.example/page");
        ShadowWebView web = shadowOf(webView(activity));
        // With history, back goes back once in the WebView and neither closes the page nor calls
        // onClose.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertEquals(0, closes(activity));
        // Without history the same back press closes the container, and onClose hears it once.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, closes(activity));

        YXFragmentContainer withHistory = open(ClosingPage.class, "https://h5.example/page");
        WebView page = webView(withHistory);
        shadowOf(page).setCanGoBack(true);
        // After a finished load with history, the close action still closes at once instead of
        // going back.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://h5.example/page");
        withHistory.findViewById(R.id.close_action).performClick();
        assertTrue(withHistory.isFinishing());
        assertEquals(1, closes(withHistory));

        // close_window=1 in the URL makes back close without touching the history.
        YXFragmentContainer closing = open(ClosingPage.class, "https://h5.example/done?close_window=1");
        shadowOf(webView(closing)).setCanGoBack(true);
        closing.onBackPressed();
        assertEquals(0, shadowOf(webView(closing)).getGoBackInvocations());
        assertTrue(closing.isFinishing());
        assertEquals(1, closes(closing));
    }

    @Test
    public void shareSheetClosesOnBackFirstCopiesTheLinkAndSendsToWeChatAndAnInstalledQq() {
        YXFragmentContainer activity = open(YXWebFragment.class, "https://h5.example/page");
        WebView web = webView(activity);
        String share = "{\"url\":\"https://h5.example/shared\",\"title\":\"Shared\",\"frame_title\":\"Share to\"}";

        // The share handler takes JSON with the link, the title and a frame title.
        bridge(web).callHandler("share", share);
        idle();
        ShareActionsFragment sheet = shown(activity, ShareActionsFragment.class);
        assertNotNull(sheet);
        sheet.getView().findViewById(R.id.share_copy).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the shared link, not the page's own URL, on the clipboard and shows the tip
        // toast.
        assertEquals("https://h5.example/shared", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.tip_text_x), ShadowToast.getTextOfLatestToast());

        shadowOf(web).setCanGoBack(true);
        bridge(web).callHandler("share", share);
        idle();
        // Back with the share fragment open closes that fragment first; the WebView is not sent
        // back even though it has history.
        activity.onBackPressed();
        idle();
        assertNull(shown(activity, ShareActionsFragment.class));
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        bridge(web).callHandler("share", share);
        idle();
        shown(activity, ShareActionsFragment.class).getView().findViewById(R.id.share_wx).performClick();
        idle();
        Intent wechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The WeChat button starts an activity in WeChat's package.
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());

        bridge(web).callHandler("share", share);
        idle();
        PackageInfo qq = new PackageInfo();
        qq.packageName = QqShareClient.QQ_PACKAGE;
        // The QQ package is made to look installed before its button is pressed; the text extra
        // then carries the shared link.
        shadowOf(app.getPackageManager()).installPackage(qq);
        shown(activity, ShareActionsFragment.class).getView().findViewById(R.id.share_qq).performClick();
        idle();
        Intent toQq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QqShareClient.QQ_PACKAGE, toQq.getPackage());
        assertEquals("https://h5.example/shared", toQq.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressOnAnImageSavesItIntoTheCacheAndHasItScanned() {
        // A file the test server serves stands as the image; the saved copy is expected to be 1024
        // bytes long.
        String imageUrl = TestServer.get().baseUrl() + "/files/firmware.img";
        YXFragmentContainer activity = open(YXWebFragment.class, "https://h5.example/page");
        WebView web = webView(activity);
        // Makes a long press land on an image at imageUrl.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        idle();
        SaveImageFragment save = shown(activity, SaveImageFragment.class);
        // Granted before tapping the album button so the save is not held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save.getView().findViewById(R.id.album).performClick();
        // Saving finishes asynchronously, so the test polls until the latest broadcast is the
        // media-scanner request.
        TestServer.await(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty()
                && Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(lastBroadcast().getAction()));
        // The scan intent's data path is the saved file.
        File saved = new File(lastBroadcast().getData().getPath());
        assertEquals(1024, saved.length());
    }

    private static Intent lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast; the list must not be empty, which the await above checks
        // first.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void serviceTabLoadsItsPageInPlaceAndOpensOtherPagesAnew() {
        // A null URL lets the service tab load its own page at UrlConfig.SERVICE_URL.
        YXFragmentContainer activity = open(MainServiceFragment.class, null);
        WebView web = webView(activity);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(UrlConfig.SERVICE_URL));
        // A link under the service URL loads in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, UrlConfig.SERVICE_URL + "?tab=2");
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("?tab=2"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/article");
        // Any other link opens a new container with YXWebFragment and the link as its load URL.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YXWebFragment.class.getName(), next.getStringExtra(BaseActivity.EXTRA_FRAGMENT));
        assertEquals("https://other.example/article", next.getStringExtra("BaseWebFragment.LoadUrl"));
    }

    @Test
    public void weChatCallbackToastsItsErrorAndFinishes() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The user-cancel error code maps to the cancel tip text, and the activity finishes after
        // the toast.
        activity.onResp(resp);
        assertEquals(app.getString(R.string.tip_wx_errcode_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
