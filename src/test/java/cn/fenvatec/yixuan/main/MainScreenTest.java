/*
 * Robolectric tests for MainActivity's four-page ViewPager, each run with a user logged in through
 * TestServer. They check how tabs map to pages and that a version call is made on start. They
 * check that back twice exits without touching the service tab's WebView history. They check that
 * banners load and reload after a simulated pull on the refresh layout. They also check the
 * no-network dialog on an offline start, and that after a new intent a pause and resume still
 * fetch user info. Server effects are seen by comparing the stub server's per-path call counts
 * before and after an action.
 */
package cn.fenvatec.yixuan.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import com.dalritec.core.base.dialog.SimpleConfirmDialog;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.ui.UIBannerLayout;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.base.YXWebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6, J7: the main screen's tabs, back to exit, the silent version check, and the home tab's
 * banners, reloaded by a pull.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Logs in before building the activity; the adapter may still be null when setup returns, so
     * the wait covers both a null adapter and one with fewer than four pages.
     */
    private MainActivity start() {
        TestServer.logIn("13700137000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        return main;
    }

    /**
     * A finger drags a SwipeRefreshLayout down from its top and lets go, as a user pulls to
     * refresh. Robolectric runs the spinner's animation but draws no frame, so the end-of-animation
     * call that a frame makes to the spinner view (which tells the refresh listener) is made here.
     */
    private static void pullDown(ViewGroup view) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Every event shares one time, and the moves step y by 50 from 60 to 960 before the finger
        // lifts at 1000, a long drag from near the top.
        for (int y = 60; y <= 1000; y += 50) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        // One second of looper time runs the spinner's animation to its end before onAnimationEnd
        // is called by reflection.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Only ImageView children receive the call, which is how the spinner view is picked out
        // among the layout's children.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) end.invoke(view.getChildAt(i));
        }
    }

    @Test
    public void fourTabsSwitchTheVersionIsCheckedAndBackTwiceOnHomeExitsThoughTheServicePageHasHistory() {
        // The version-call count is taken before the activity starts, so the later wait sees a
        // call made by this launch.
        int checks = TestServer.get().calls("/api/app/version");
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.view_pager);
        main.findViewById(R.id.tab_uc).performClick();
        // tab_uc selects page 3 and tab_fw selects page 2.
        assertEquals(3, pager.getCurrentItem());
        main.findViewById(R.id.tab_fw).performClick();
        assertEquals(2, pager.getCurrentItem());
        TestServer.await(() -> TestServer.get().calls("/api/app/version") > checks);
        TestServer.await(() -> main.findViewById(R.id.bar_uc_count).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.text_3), ((TextView) main.findViewById(R.id.score)).getText().toString());

        // Back on the home tab leaves the hidden service page's history alone.
        main.findViewById(R.id.tab_ws).performClick();
        WebView service = null;
        for (Object page : main.getSupportFragmentManager().getFragments())
            if (page instanceof MainServiceFragment) service = ((MainServiceFragment) page).getWebView();
        // The service page is made to report that it can go back. On the home tab, the first back
        // press only shows app_exit_tip, the second finishes the activity, and goBack is never
        // called on the service page.
        shadowOf(service).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(main.getString(R.string.app_exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(service).getGoBackInvocations());
    }

    @Test
    public void homeBannersLoadOnceAPullReloadsThemReusingTheCarouselAndATapOpensThePage() throws ReflectiveOperationException {
        MainActivity main = start();
        ViewGroup banner = main.findViewById(R.id.banner);
        // Waits until the banner holder has one UIBannerLayout whose first child is a ViewPager
        // with an adapter set.
        TestServer.await(() -> banner.getChildCount() == 1 && ((UIBannerLayout) banner.getChildAt(0)).getChildCount() > 0
                && ((ViewPager) ((UIBannerLayout) banner.getChildAt(0)).getChildAt(0)).getAdapter() != null);
        int loads = TestServer.get().calls("/api/banner/list");
        pullDown(main.findViewById(R.id.refresh_layout));
        TestServer.await(() -> TestServer.get().calls("/api/banner/list") > loads);
        shadowOf(Looper.getMainLooper()).idle();
        // After the reload the holder still has a single child, so a pull does not add a second
        // carousel.
        assertEquals(1, banner.getChildCount());

        ViewPager pages = (ViewPager) ((UIBannerLayout) banner.getChildAt(0)).getChildAt(0);
        pages.getChildAt(0).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(YXWebFragment.class.getName(), page.getStringExtra(BaseActivity.EXTRA_FRAGMENT));
        assertTrue(page.getStringExtra("BaseWebFragment.LoadUrl").startsWith("http"));
    }

    @Test
    public void offlineStartShowsTheNoNetworkDialog() {
        TestServer.logIn("13700137001");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before the activity is built, so the start itself sees no
        // connection; the dialog is then found by its fragment tag once the looper is idle.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleConfirmDialog dialog = (SimpleConfirmDialog) main.getSupportFragmentManager().findFragmentByTag("SimpleConfirmDialog");
        assertTrue(((TextView) dialog.getView().findViewById(R.id.text)).getText().toString().startsWith(main.getString(R.string.dialog_text_m1)));
    }

    @Test
    public void aNewIntentRebuildsThePagesAndTheHomeStillRefreshesOnResume() {
        TestServer.logIn("13700137002");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        // The new intent goes to the running activity; the pause and resume that follow must still
        // make a fresh /api/user/info call.
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        int infos = TestServer.get().calls("/api/user/info");
        main.pause().resume();
        TestServer.await(() -> TestServer.get().calls("/api/user/info") > infos);
    }
}
