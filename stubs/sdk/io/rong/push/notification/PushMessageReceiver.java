/*
 * Stand-in for Rong Cloud's push SDK, which no registry serves. The SDK's push service hands each
 * push to the app's receiver as a broadcast; this one reads it from the intent (action
 * MESSAGE_ARRIVED or MESSAGE_CLICKED, extras pushType, conversationType, targetId, pushContent,
 * pushData) and calls the matching method.
 */
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String MESSAGE_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String MESSAGE_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";

    public abstract boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("pushType");
        String conversation = intent.getStringExtra("conversationType");
        PushNotificationMessage message = new PushNotificationMessage(
                conversation == null ? null : RongPushClient.ConversationType.valueOf(conversation),
                intent.getStringExtra("targetId"), intent.getStringExtra("pushContent"), intent.getStringExtra("pushData"));
        PushType pushType = type == null ? PushType.RONG : PushType.valueOf(type);
        if (MESSAGE_ARRIVED.equals(intent.getAction())) onNotificationMessageArrived(context, pushType, message);
        else if (MESSAGE_CLICKED.equals(intent.getAction())) onNotificationMessageClicked(context, pushType, message);
    }
}
