/*
 * Dispatch modes a Subscribe annotation may choose; ASYNC is its default.
 */
package com.xiaomi.cameramind.eventbus;

public enum ThreadMode {
    POSTING,
    BACKGROUND_ORDER,
    ASYNC
}
