/*
 * Stand-in for Rong Cloud's push SDK, which no registry serves: the channel a push came through.
 */
package io.rong.push;

public enum PushType {
    RONG, HUAWEI, XIAOMI
}
