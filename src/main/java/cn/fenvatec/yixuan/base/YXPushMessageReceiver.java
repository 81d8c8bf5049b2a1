package cn.fenvatec.yixuan.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.fenvatec.yixuan.R;

import com.dalritec.core.base.BaseApplication;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;
import io.rong.push.notification.RongNotificationInterface;

import java.util.Locale;

public class YXPushMessageReceiver extends PushMessageReceiver {
    public static String defaultUrl() {
        return "yl://yixuan/push/default";
    }

    /**
     * The target id is percent-encoded so characters such as & or = cannot break the query string.
     */
    public static String imUrl(String targetId) {
        return String.format(Locale.CHINESE, "yl://yixuan/push/im?targetId=%s", Uri.encode(targetId));
    }

    public static String sysUrl(String targetId, String pushData) {
        // Both values are percent-encoded separately, so push data containing & cannot be read as
        // a new parameter.
        return String.format(Locale.CHINESE, "yl://yixuan/push/sys?targetId=%s&pushData=%s", Uri.encode(targetId), Uri.encode(pushData));
    }

    private void showDefaultNotification(String ticker, String title, String content) {
        // Uses the application context, so no activity is needed; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with the same request code.
        Context context = BaseApplication.getApp().getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultUrl()));
        PendingIntent pi = PendingIntent.getActivity(context, 1101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = null;
        // From Android O a builder needs a channel id, so the fixed channel is passed; older
        // versions use the constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "FenvaTecYixuan");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setTicker(ticker)
                .setVibrate(null)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            // Cancelling then notifying on the same id posts the notification as new rather than
            // updating the old one in place.
            nm.cancel(1101);
            nm.notify(1101, builder.build());
        }
    }

    private void showImNotification(String ticker, String title, String content, String targetId) {
        Context context = BaseApplication.getApp().getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imUrl(targetId)));
        PendingIntent pi = PendingIntent.getActivity(context, 1201, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "FenvaTecYixuan");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setTicker(ticker)
                .setVibrate(null)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            nm.cancel(1201);
            nm.notify(1201, builder.build());
        }
    }

    /**
     * Static, unlike the other two builders, so it can be called without a receiver instance; the
     * flow is the same with id 2201.
     */
    public static void showSysNotification(String ticker, String title, String content, String targetId, String pushData) {
        Context context = BaseApplication.getApp().getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sysUrl(targetId, pushData)));
        PendingIntent pi = PendingIntent.getActivity(context, 2201, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "FenvaTecYixuan");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setTicker(ticker)
                .setVibrate(null)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            nm.cancel(2201);
            nm.notify(2201, builder.build());
        }
    }

    // 华为、小米通道的通知不在此处理
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // Returning false reports the message as not handled by this receiver.
        if (pushType == PushType.HUAWEI || pushType == PushType.XIAOMI) {
            return false;
        }

        // A missing message or empty content also returns false, so nothing is shown.
        if (null == pushNotificationMessage) return false;

        String content = pushNotificationMessage.getPushContent();
        if (TextUtils.isEmpty(content)) return false;

        String pushData = pushNotificationMessage.getPushData();

        RongPushClient.ConversationType conversationType = pushNotificationMessage.getConversationType();
        if (conversationType == RongPushClient.ConversationType.PRIVATE) {
            // The content doubles as ticker and body, and the app name from resources is the
            // title.
            showImNotification(content, context.getString(R.string.app_name), content, pushNotificationMessage.getTargetId());
        } else if (conversationType == RongPushClient.ConversationType.SYSTEM) {
            showSysNotification(content, context.getString(R.string.app_name), content, pushNotificationMessage.getTargetId(), pushData);
        } else {
            showDefaultNotification(content, context.getString(R.string.app_name), content);
        }

        return true;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // A tap needs both a target id and content; without either, false is returned and no link
        // is opened.
        if (null == pushNotificationMessage) return false;
        String targetId = pushNotificationMessage.getTargetId();
        if (TextUtils.isEmpty(targetId)) return false;

        String content = pushNotificationMessage.getPushContent();
        if (TextUtils.isEmpty(content)) return false;

        String pushData = pushNotificationMessage.getPushData();

        RongPushClient.ConversationType conversationType = pushNotificationMessage.getConversationType();
        if (conversationType == RongPushClient.ConversationType.PRIVATE) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imUrl(targetId)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when no activity handles the link, so the start is
            // skipped instead of throwing; the tap is still reported as handled.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } else if (conversationType == RongPushClient.ConversationType.SYSTEM) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sysUrl(targetId, pushData)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
        // Runs for every handled tap, including other conversation types that open nothing, and
        // clears all of the library's notifications.
        RongNotificationInterface.removeAllNotification(context);
        return true;
    }
}
