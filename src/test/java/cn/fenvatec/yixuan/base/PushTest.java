/*
 * Sends push broadcasts with conversation type, target id, content and data extras to the app. It
 * then reads the posted notification from the shadow NotificationManager and follows its saved
 * link through BrowserRouteActivity to learn which screen would open and with which extras.
 * Routing differs when signed out and signed in, so the test logs in midway, and the last step
 * checks the clicked-push action, which opens the link itself.
 */
package cn.fenvatec.yixuan.base;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.main.BrowserRouteActivity;
import cn.fenvatec.yixuan.main.LoginActivity;
import cn.fenvatec.yixuan.main.MainActivity;
import cn.fenvatec.yixuan.main.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16: a push of each conversation type becomes a notification on the app's channel, and tapping
 * it routes through the yl://yixuan link to the right screen with the push extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The broadcast is limited to the app's package; idling the main looper lets the receiver post
     * its notification before tap reads it.
     */
    private void push(String action, String type, String targetId) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("conversationType", type)
                .putExtra("targetId", targetId).putExtra("pushContent", "Hello").putExtra("pushData", "d1&n=a b#2"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the notification: its link goes to the route screen, which opens the next one. */
    private Intent tap(int id) {
        // Looks up the notification the push posted, by the id the test expects.
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals("FenvaTecYixuan", n.getChannelId());
        Intent link = shadowOf(n.contentIntent).getSavedIntent();
        // Building the route activity with the saved link runs its routing; the next started
        // intent is the screen it chose.
        return shadowOf(Robolectric.buildActivity(BrowserRouteActivity.class, link).setup().get()).getNextStartedActivity();
    }

    @Test
    public void eachConversationTypeNotifiesAndRoutes() {
        assertNotNull(nm.getNotificationChannel("FenvaTecYixuan"));
        push("io.rong.push.intent.MESSAGE_ARRIVED", "PRIVATE", "doc7");
        // Signed out, a private message routes to the login screen, still carrying the push type
        // and target id.
        Intent im = tap(1201);
        assertEquals(LoginActivity.class.getName(), im.getComponent().getClassName());
        assertEquals("IM", im.getStringExtra("PushType"));
        assertEquals("doc7", im.getStringExtra("PushTargetId"));

        // After this login the same kind of routing reaches MainActivity instead.
        TestServer.logIn("12500125000");
        push("io.rong.push.intent.MESSAGE_ARRIVED", "SYSTEM", "fenvatec_yixuan");
        Intent sys = tap(2201);
        assertEquals(MainActivity.class.getName(), sys.getComponent().getClassName());
        assertEquals("SYS", sys.getStringExtra("PushType"));
        // The push data reaches the screen unchanged, with its &, =, space and #.
        assertEquals("d1&n=a b#2", sys.getStringExtra("PushData"));

        push("io.rong.push.intent.MESSAGE_ARRIVED", "GROUP", "g1");
        // A group push routes to the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), tap(1101).getComponent().getClassName());

        push("io.rong.push.intent.MESSAGE_CLICKED", "SYSTEM", "fenvatec_yixuan");
        // A clicked push leaves no notification and opens the link directly, with pushData
        // percent-encoded so its &, =, space and # stay inside one query value.
        assertEquals(0, shadowOf(nm).size());
        assertEquals("yl://yixuan/push/sys?targetId=fenvatec_yixuan&pushData=d1%26n%3Da%20b%232",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
