/*
 * A Robolectric test opens MainActivity as a logged-in user, switches to the user tab and works
 * through MainUserFragment. It checks the red-tip counts from /api/user/redtip and how they change
 * after setYxcid and a refresh. It also checks the page each row opens, the cache size and
 * clearing, and logout. startedAfter reads the next activity the application starts, so each click
 * is paired with the intent it caused.
 */
package cn.fenvatec.yixuan.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.base.SP;
import unnamed.AppUrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13, J5: the user centre's red tips (with the yxcid a page left), its pages, the version check,
 * the cache and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Drains earlier started intents first, so the wait sees only the one this action causes. It
     * returns the class name and the LoadUrl extra joined by a space, with null where the extra is
     * absent, as in the NewVersionUpdateActivity null case.
     */
    private static String startedAfter(Runnable action) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        action.run();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        TestServer.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName() + " " + next[0].getStringExtra("BaseWebFragment.LoadUrl");
    }

    @Test
    public void redTipsPagesVersionCacheAndLogout() throws IOException {
        TestServer.logIn("13600136000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        main.findViewById(R.id.tab_uc).performClick();
        // Fragment index 3 is the user page, the same one tab_uc selects.
        final MainUserFragment user = (MainUserFragment) main.getSupportFragmentManager().getFragments().get(3);
        final TextView yz = user.findView(R.id.yz_count), zx = user.findView(R.id.zx_count);
        TestServer.await(() -> yz.getVisibility() == View.VISIBLE && "1".equals(yz.getText().toString()));
        assertEquals("2", zx.getText().toString());
        // With my_free_clinc set as the yxcid, the next refresh hides the yz tip and leaves zx
        // visible.
        MainUserFragment.setYxcid("my_free_clinc");
        int sent = TestServer.get().calls("/api/user/redtip");
        user.onRefresh();
        // A later refresh's answer comes after any earlier one still on its way.
        TestServer.await(() -> TestServer.get().calls("/api/user/redtip") > sent);
        // This refresh is sent only after the first request has reached the server, so the wait
        // for yz to hide is met by this answer.
        user.onRefresh();
        TestServer.await(() -> yz.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, zx.getVisibility());

        assertEquals("cn.fenvatec.yixuan.base.YXFragmentContainer " + AppUrls.URL_MY_FREE_CLINIC,
                startedAfter(() -> user.findView(R.id.yz_click).performClick()));
        assertEquals("cn.fenvatec.yixuan.base.YXFragmentContainer " + AppUrls.URL_PRIVACY_POLICY,
                startedAfter(() -> user.findView(R.id.yszc_click).performClick()));
        assertEquals(NewVersionUpdateActivity.class.getName() + " null",
                startedAfter(() -> user.findView(R.id.version_click).performClick()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File junk = new File(SP.getInstance().getCacheDir(), "junk.bin");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // Writes 2 MiB of zeros, enough that the cache text reads something other than 0.00M
            // after a refresh.
            out.write(new byte[2 * 1024 * 1024]);
        }
        user.onRefresh();
        TextView cache = user.findView(R.id.cache_text);
        TestServer.await(() -> !"0.00M".equals(cache.getText().toString()));
        user.findView(R.id.cache_click).performClick();
        TestServer.await(() -> "0.00M".equals(cache.getText().toString()));
        // The files go on a thread of their own, not on the screen's.
        final Thread[] clearedOn = new Thread[1];
        // Passes null first and a callback second; the callback records which thread did the
        // clearing.
        SP.getInstance().clearCache(null, () -> clearedOn[0] = Thread.currentThread());
        TestServer.await(() -> clearedOn[0] != null);
        assertNotSame(Looper.getMainLooper().getThread(), clearedOn[0]);

        assertEquals(LoginActivity.class.getName() + " null", startedAfter(() -> user.findView(R.id.logout).performClick()));
        assertFalse(SP.getInstance().isLogin());
    }
}
