/*
 * Collects every action of a round. In finish it posts one EventMessage per action on the event
 * bus, carrying what WHAT_FUNCTION_SWITCH_CHANGE, the action's name and the action itself.
 * Attributes are copied into a Bundle of strings, which InhibitExecutor reads for events named
 * "procStateSetting".
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.os.Bundle;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.util.ArrayList;
import java.util.List;

public class FunctionsSwitchExecutor extends BaseExecutor {
    private List<Action> mActions = new ArrayList<Action>();

    @Override
    public boolean doAction(Action action) {
        mActions.add(action);
        return false;
    }

    @Override
    public void finish() {
        for (Action act : mActions) {
            // The pool may return null, in which case a new message is built.
            EventMessage event = ObjectPool.obtain(EventMessage.class);
            if (event == null) {
                event = new EventMessage();
            }
            event.name = act.getActionName();
            event.what = EventWhat.WHAT_FUNCTION_SWITCH_CHANGE;
            event.obj = act;
            ArrayList<Attr> attrs = act.getAttrs();
            if (attrs != null && !attrs.isEmpty()) {
                Bundle data = new Bundle();
                for (Attr attr : act.getAttrs()) {
                    // A repeated attribute name keeps its last value.
                    data.putString(attr.getName(), attr.getValue());
                }
                event.setData(data);
            }

            CameraMindContext.getEventBus().post(event);
        }
        // Cleared so the next round starts empty.
        mActions.clear();
    }
}
