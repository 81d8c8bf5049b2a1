/*
 * Robolectric tests drive the developer tool screen, shown inside YXFragmentContainer, and the
 * content provider that reports the login state. The first test writes seven log files with set
 * timestamps and opens the tool. It then follows the tool's log list into a web viewer, switches
 * the server type, and checks that the user is logged out and the app restarts at WelcomeActivity.
 * The second test reads isLogin through the ContentResolver before and after TestServer.logIn.
 * Both tests use TestServer to log in and to wait on conditions that settle asynchronously.
 */
package cn.fenvatec.yixuan.main;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.bridge.BaseWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import unnamed.LogFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20 and J23: the dev tool's environment switch, its log list and viewer; the login state other
 * apps read through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DevToolTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the container through Robolectric's setup lifecycle from a ready intent, so an intent
     * captured from one screen can be replayed to build the next.
     */
    private static YXFragmentContainer open(Intent started) {
        return Robolectric.buildActivity(YXFragmentContainer.class, started).setup().get();
    }

    /**
     * Names the fragment class in EXTRA_FRAGMENT for the container to show; a null args bundle
     * simply adds no extras.
     */
    private static YXFragmentContainer open(Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YXFragmentContainer.class)
                .putExtra(BaseActivity.EXTRA_FRAGMENT, fragment.getName());
        if (args != null) intent.putExtras(args);
        return open(intent);
    }

    @Test
    public void newestLogsListAndViewerThenSwitchingServerLogsOutAndRestarts() throws IOException {
        TestServer.logIn("12300123000");
        File dir = LogFileManager.getLogDir();
        dir.mkdirs();
        // Each file's last-modified time is 1,000,000 ms apart, from app-0 at 1,000,000 to app-6
        // at 7,000,000, so the newest-first order is fixed and known.
        for (int i = 0; i < 7; i++) {
            File log = new File(dir, "app-" + i + ".log");
            try (FileWriter w = new FileWriter(log)) {
                w.write("line " + i);
            }
            log.setLastModified(1000000L * (i + 1));
        }
        YXFragmentContainer tool = open(DevToolFragment.class, null);
        ViewGroup recent = tool.findViewById(R.id.log_container);
        // The tool's own panel settles at five rows out of the seven files; the full list is
        // reached through log_action.
        TestServer.await(() -> recent.getChildCount() == 5);

        tool.findViewById(R.id.log_action).performClick();
        YXFragmentContainer list = open(shadowOf(tool).getNextStartedActivity());
        // The list fragment's root view has, as its first child, the container that holds one row
        // per file.
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        TestServer.await(() -> rows.getChildCount() == 7);
        rows.getChildAt(0).performClick();
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals("file://" + new File(dir, "app-6.log").getAbsolutePath(), viewer.getStringExtra("BaseWebFragment.LoadUrl"));
        YXFragmentContainer detail = open(viewer);
        BaseWebFragment page = (BaseWebFragment) detail.getSupportFragmentManager().getFragments().get(0);
        assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().startsWith("file://"));

        tool.findViewById(R.id.app_url_type_test_a).performClick();
        assertEquals("test-a", SP.getInstance().getUrlType());
        assertFalse(SP.getInstance().isLogin());
        assertTrue(tool.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProviderAnswersTheLoginState() {
        // The provider answers through getType and returns the flag as the string true or false,
        // not as a MIME type.
        Uri isLogin = Uri.parse("content://cn.fenvatec.yixuan.SharedPreferences/isLogin");
        assertEquals("false", app.getContentResolver().getType(isLogin));
        TestServer.logIn("12200122000");
        assertEquals("true", app.getContentResolver().getType(isLogin));
    }
}
