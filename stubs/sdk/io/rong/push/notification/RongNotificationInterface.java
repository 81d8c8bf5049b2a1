/*
 * Stand-in for Rong Cloud's push SDK, which no registry serves: clears the notifications pushes
 * put up.
 */
package io.rong.push.notification;

import android.app.NotificationManager;
import android.content.Context;

public class RongNotificationInterface {
    public static void removeAllNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }
}
