/*
 * Carries insert, delete and update outcomes back to their callers.
 */
package com.xiaomi.cameramind.db;

public interface DBCallback {
    /**
     * @brief called when some command completed.
     * @param args
     *            the result
     */
    void onResult(Object[] args);
}
