/*
 * Checks that an event posted through the application's postEvent reaches the local broadcast
 * handler of live BaseActivity instances, whether resumed or paused, and that a destroyed activity
 * hears nothing. Recording keeps each action with its "k" extra as one string, so the test
 * compares whole lists as text after the main looper has run the delivery.
 */
package cn.fenvatec.yixuan;

import android.os.Bundle;
import android.os.Looper;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventChannelTest {
    public static class Recording extends BaseActivity<Object> {
        public final List<String> events = new ArrayList<>();
        public final List<Bundle> extras = new ArrayList<>();

        @Override
        public void onReceiveLocalBroadcastReceiver(String action, Bundle extra) {
            // An empty text stands for a null extra, so "Ping:" would show an event that arrived
            // without a bundle.
            events.add(action + ":" + (extra == null ? "" : extra.getString("k")));
            extras.add(extra);
        }
    }

    @Test
    public void reachesPausedAndResumedActivitiesButNotDestroyedOnes() {
        // Three activities in three states; the last is destroyed before posting, so only the
        // first two should hear the event.
        ActivityController<Recording> paused = Robolectric.buildActivity(Recording.class).setup().pause();
        Recording resumed = Robolectric.buildActivity(Recording.class).setup().get();
        ActivityController<Recording> gone = Robolectric.buildActivity(Recording.class).setup();
        gone.pause().stop().destroy();

        Bundle extra = new Bundle();
        extra.putString("k", "v");
        BaseApplication.getInstance().postEvent("Ping", extra);
        // Runs whatever the post left queued on the main looper before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Ping:v]", paused.get().events.toString());
        assertEquals("[Ping:v]", resumed.events.toString());
        assertEquals("[]", gone.get().events.toString());
    }
}
