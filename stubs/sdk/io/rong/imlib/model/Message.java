/*
 * Stand-in for Rong Cloud's IM SDK, which no registry serves: one message of a conversation.
 */
package io.rong.imlib.model;

public class Message {
    public enum MessageDirection {SEND, RECEIVE}

    private String targetId, extra;
    private MessageDirection direction;
    private MessageContent content;

    public static Message obtain(String targetId, MessageDirection direction, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.direction = direction;
        message.content = content;
        return message;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageDirection getMessageDirection() {
        return direction;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
