/*
 * Receives the open database when a caller is granted direct access.
 */
package com.xiaomi.cameramind.db;

import android.database.sqlite.SQLiteDatabase;

public interface DBAcquireCallback {
    void onAcquire(SQLiteDatabase db);
}
