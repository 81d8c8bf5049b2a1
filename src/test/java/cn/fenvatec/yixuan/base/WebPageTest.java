package cn.fenvatec.yixuan.base;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.bridge.BaseWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: a web page opened the way the app opens one (YXWebFragment in YXFragmentContainer).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private YXFragmentContainer open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YXFragmentContainer.class)
                .putExtra(BaseActivity.EXTRA_FRAGMENT, YXWebFragment.class.getName())
                .putExtra("BaseWebFragment.LoadUrl", url)
                .putExtra("SimpleWebFragment.BannerId", "7");
        YXFragmentContainer activity = Robolectric.buildActivity(YXFragmentContainer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(YXFragmentContainer activity) {
        return ((BaseWebFragment) activity.getSupportFragmentManager().getFragments().get(0)).getWebView();
    }

    @Test
    public void pageLoadsWithItsBannerIdOnceAndTheBridgeRunsHandlersOnTheMainThread() {
        YXFragmentContainer activity = open("https://h5.example/page?x=1");
        WebView web = webView(activity);
        assertEquals("https://h5.example/page?x=1&act_id=7", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("ylyixuan-android-browser"));

        BaseWebFragment bridge = (BaseWebFragment) shadowOf(web).getJavascriptInterface("YLApp");
        bridge.callHandler("goreturn", "{}");
        assertTrue(!activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browserTargetOpensOutsideAndClosesAndPresentParamsStay() {
        YXFragmentContainer activity = open("https://h5.example/page?act_id=3&__target__=browser");
        assertEquals("https://h5.example/page?act_id=3&__target__=browser", shadowOf(webView(activity)).getLastLoadedUrl());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(activity.isFinishing());
    }
}
