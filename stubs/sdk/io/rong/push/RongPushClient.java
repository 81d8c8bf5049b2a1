/*
 * Stand-in for Rong Cloud's push SDK, which no registry serves: the conversation kinds a push
 * belongs to.
 */
package io.rong.push;

public class RongPushClient {
    public enum ConversationType {
        PRIVATE, GROUP, SYSTEM
    }
}
