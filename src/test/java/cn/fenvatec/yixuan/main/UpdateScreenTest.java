/*
 * Robolectric tests build NewVersionUpdateActivity from an intent carrying the version name,
 * description, apk URL and forced flag, then inspect the NewVersionDialog it shows under that tag.
 * The download test clicks update and finds the request queued on the shadow DownloadManager. It
 * then broadcasts ACTION_DOWNLOAD_COMPLETE with that request's id and expects the button to come
 * back with the install text. The other two tests check that a recreated screen holds one dialog
 * whose cancel still finishes it, and that a forced update hides cancel.
 */
package cn.fenvatec.yixuan.main;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.fenvatec.yixuan.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: the update screen shows the new version, downloads it through Android's DownloadManager
 * and then offers to install it; a forced update has no cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    /**
     * The extra keys, FroceUpdate included, are spelled exactly as the screen reads them;
     * Robolectric's DownloadManager only records requests, so the URL is never fetched.
     */
    private static ActivityController<NewVersionUpdateActivity> screen(boolean forced) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewVersionUpdateActivity.class)
                .putExtra("VersionName", "1.3.0").putExtra("VersionDesc", "Faster reports")
                .putExtra("Url", "http://127.0.0.1:1/files/yixuan.apk").putExtra("FroceUpdate", forced);
        return Robolectric.buildActivity(NewVersionUpdateActivity.class, intent).setup();
    }

    private static View dialog(boolean forced) {
        NewVersionUpdateActivity activity = screen(forced).get();
        // The dialog is a fragment, so the looper is idled before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((NewVersionDialog) activity.getSupportFragmentManager().findFragmentByTag("NewVersionDialog")).getView();
    }

    @Test
    public void updateDownloadsThenOffersInstall() {
        View view = dialog(false);
        assertEquals("1.3.0", ((TextView) view.findViewById(R.id.version_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.version_cancel).getVisibility());
        TextView update = view.findViewById(R.id.version_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The test does not know the request id, so it tries ids 0 to 9 until one holds a request;
        // with exactly one request queued, this finds it.
        long id = 0;
        while (id < 10 && shadowOf(dm).getRequest(id) == null) id++;
        assertEquals("http://127.0.0.1:1/files/yixuan.apk", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.version_update_progress).getVisibility());

        // The completion broadcast carries that same id, which lets the dialog match it to its own
        // download and show dialog_text_o3 on the update button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_text_o3), update.getText().toString());
    }

    @Test
    public void aRecreatedScreenShowsOneDialogWhoseCancelStillCloses() {
        ActivityController<NewVersionUpdateActivity> screen = screen(false);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the checks are that the restored dialog is
        // not joined by a second one and that its cancel still finishes the new activity.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = screen.get().getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        shown.get(0).getView().findViewById(R.id.version_cancel).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aForcedUpdateHasNoCancel() {
        assertEquals(View.GONE, dialog(true).findViewById(R.id.version_cancel).getVisibility());
    }
}
