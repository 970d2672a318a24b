/*
 * Pooled event carried on the event bus, holding a what code, two int args, a name, an object and
 * an optional Bundle. The obtain methods take an instance from ObjectPool or create one. recycle
 * wipes every field and returns the instance to the pool, so a caller must drop its reference
 * after recycling.
 */
package com.xiaomi.cameramind.intentaware.message;

import android.os.Bundle;

import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.PoolItemBase;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;

public class EventMessage extends PoolItemBase {
    /**
     * Codes 5 to 7 are the self-log modes that SelfSettingExecutor stores.
     */
    public static class EventWhat {
        public final static int WHAT_FUNCTION_SWITCH_CHANGE = 1;
        public final static int WHAT_POLICY_FILE_PARSE_START = 2;
        public final static int WHAT_POLICY_FILE_PARSE_END = 3;
        public final static int WHAT_CONFIGURATION_CHANGED = 4;
        public final static int WHAT_SHELL_SELF_LOG_CLOSE=5;
        public final static int WHAT_SHELL_SELF_LOG_OPEN=6;
        public final static int WHAT_SHELL_SELF_LOG_AUTO=7;
        public final static int WHAT_SHELL_HAL_LOG_CLOSE=8;
        public final static int WHAT_SHELL_HAL_LOG_OPEN=9;
        public final static int WHAT_SHELL_HAL_LOG_AUTO=10;
    }

    public int arg1;
    public int arg2;

    public static EventMessage obtain() {
        EventMessage event = ObjectPool.obtain(EventMessage.class);
        if (event == null) {
            event = new EventMessage();
        }
        return event;
    }

    public static EventMessage obtain(int what) {
        EventMessage event = obtain();
        event.what = what;
        return event;
    }

    public static EventMessage obtain(int what, Object obj) {
        EventMessage event = obtain(what);
        event.obj = obj;
        return event;
    }

    public int what;
    public String name;
    public Object obj;
    Bundle data;

    @Override
    public void recycle() {
        // -1 marks an unset code or argument on a reused instance.
        arg2 = -1;
        arg1 = -1;
        what = -1;
        name = null;
        obj = null;
        data = null;
        ObjectPool.recycle(this);
    }

    /**
     * Creates the Bundle on first use, so this never returns null, while peekData returns null
     * until data exists.
     */
    public Bundle getData() {
        if (data == null) {
            data = new Bundle();
        }
        return data;
    }

    public void putString(String key, String value) {
        getData().putString(key, value);
    }

    public String getString(String key, String def) {
        if (data == null) {
            return def;
        }
        return data.getString(key, def);
    }

    public int getInt(String key, int def) {
        // Values are read as strings and parsed, with def as both the missing-key text and the
        // fallback: getInt("k", 3) with no key turns "3" back into 3.
        String sv = getString(key, String.valueOf(def));
        return AttrValueUtil.parseInt(sv, def);
    }

    public long getLong(String key, long def) {
        String sv = getString(key, String.valueOf(def));
        return AttrValueUtil.parseLong(sv, def);
    }

    public Bundle peekData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }
}
