/*
 * Stand-in for Rong Cloud's IM SDK, which no registry serves, and for its server: a connection
 * opened with the user's token, message types registered by their tag, and sent messages
 * delivered the way the server does (encoded, then decoded again by their registered type) into
 * the conversation they belong to.
 */
package io.rong.imlib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class RongIMClient {
    public interface ConnectCallback {
        void onSuccess();

        void onError(String reason);
    }

    public interface SendMessageCallback {
        void onSuccess(Message message);

        void onError(Message message, String reason);
    }

    private static String token;
    private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
    private static final Map<String, List<Message>> conversations = new LinkedHashMap<>();

    public static void registerMessageType(Class<? extends MessageContent> type) {
        types.put(type.getAnnotation(MessageTag.class).value(), type);
    }

    /**
     * Any non-empty token counts as connected here, with no check against a server; the real
     * client sends the token to its server to connect, and an invalid token is reported through
     * the callback instead of succeeding.
     */
    public static void connect(String userToken, ConnectCallback callback) {
        if (TextUtils.isEmpty(userToken)) {
            callback.onError("token is empty");
            return;
        }
        token = userToken;
        callback.onSuccess();
    }

    public static boolean isConnected() {
        return token != null;
    }

    public static void sendMessage(Message message, SendMessageCallback callback) {
        MessageContent content = message.getContent();
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        Class<? extends MessageContent> type = tag == null ? null : types.get(tag.value());
        if (!isConnected() || type == null) {
            callback.onError(message, isConnected() ? "message type not registered" : "not connected");
            return;
        }
        try {
            MessageContent delivered = type.getConstructor(byte[].class).newInstance((Object) content.encode());
            Message copy = Message.obtain(message.getTargetId(), message.getMessageDirection(), delivered);
            copy.setExtra(message.getExtra());
            List<Message> list = conversations.get(message.getTargetId());
            if (list == null) conversations.put(message.getTargetId(), list = new ArrayList<>());
            list.add(copy);
            callback.onSuccess(copy);
        } catch (ReflectiveOperationException e) {
            callback.onError(message, "cannot decode " + tag.value());
        }
    }

    public static List<String> getConversationList() {
        return new ArrayList<>(conversations.keySet());
    }

    public static List<Message> getHistoryMessages(String targetId) {
        List<Message> list = conversations.get(targetId);
        return list == null ? new ArrayList<Message>() : new ArrayList<>(list);
    }
}
