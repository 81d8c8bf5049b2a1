/*
 * One Robolectric test launches WelcomeActivity twice and reads where each launch sent the user.
 * The first launch goes to GuideActivity and the second goes to LoginActivity, which shows that
 * the first launch changes the app state the second one sees.
 */
package cn.fenvatec.yixuan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1: the splash routes to the guide on first launch, then to login while logged out, and
 * finishes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {
    private Intent route() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The splash routes after a delay, and one second of looper time lets it start the next
        // screen and finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Activity activity = welcome.get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheGuideThenLoggedOutGoesToLogin() {
        // The two route calls run in order on shared app state, so swapping them or running them
        // in separate tests would not show the change from guide to login.
        assertEquals(GuideActivity.class.getName(), route().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }
}
