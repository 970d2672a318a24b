/*
 * The logging calls the client makes, at warning and error levels only.
 */
package com.xiaomi.fds.android.client.log;

public interface Log {

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);
}
