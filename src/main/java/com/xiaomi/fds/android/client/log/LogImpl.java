/*
 * Sends both levels to one static logger named "FDSClient": warn goes out at WARNING and error at
 * SEVERE, and the Throwable form attaches the stack trace to the record.
 */
package com.xiaomi.fds.android.client.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging, which Android forwards to logcat and a plain JVM to stderr.
 */
public class LogImpl implements Log {
    private static final Logger LOGGER = Logger.getLogger("FDSClient");

    @Override
    public void warn(String message) {
        LOGGER.warning(message);
    }

    @Override
    public void error(String message) {
        LOGGER.severe(message);
    }

    @Override
    public void error(String message, Throwable t) {
        LOGGER.log(Level.SEVERE, message, t);
    }
}
