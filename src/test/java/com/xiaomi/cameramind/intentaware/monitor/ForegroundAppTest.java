/*
 * Checks which app and activity the engine treats as top, based on 1003 activity messages,
 * free-form stack changes and window messages. App rules add their own actions, and activity rules
 * add theirs beneath them, while the default activity holds cases on the free-form and window
 * conditions. The test walks the top app through a stack of three activities and back to none.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import java.util.Collections;

import miui.app.MiuiFreeFormManager;
import miui.app.MiuiFreeFormManager.MiuiFreeFormStackInfo;

import org.junit.Test;

/** J8: the top app and activity from 1003, free-form windows, and windows from 1017/1018. */
public class ForegroundAppTest extends ConditionTest {
    /**
     * The test uses state 2 to bring an activity up and state 4 to take it away.
     */
    private void activity(int id, String pkg, String activity, int state) throws Exception {
        hal(1003, "\"package_name\":\"" + pkg + "\",\"activity_name\":\"" + activity
                + "\",\"id\":" + id + ",\"uid\":10050,\"state\":" + state);
    }

    @Test
    public void topAppPicksAppAndActivityRulesAndSkipsFreeForm() throws Exception {
        policy("<app name=\"__DEFAULT__\" prio=\"0\"><profile name=\"normal\"><activity name=\"__DEFAULT__\">"
                + "<case freeFormPackageName=\"j8.b\" freeFormWindowState=\"0|1\"><action name=\"ffB\"/></case>"
                + "<case windowPackageName=\"j8.w\" windowArea=\"100000:-1\"><action name=\"bigWin\"/></case>"
                + "</activity></profile></app>"
                + "<app name=\"j8.a\" prio=\"0\"><profile name=\"normal\"><action name=\"appA\"/>"
                + "<activity name=\"j8.a.Main\"><action name=\"mainA\"/></activity></profile></app>"
                + "<app name=\"j8.b\" prio=\"0\"><profile name=\"normal\"><action name=\"appB\"/></profile></app>");

        activity(801, "j8.a", "j8.a.Main", 2);
        decision("AppSwitch#j8.a/j8.a.Main");
        decides(on("appA", "mainA"), "appB");
        activity(802, "j8.a", "j8.a.Settings", 2);
        // Another activity of the same app keeps appA but drops the activity rule mainA.
        decides(on("appA"), "mainA");
        activity(803, "j8.b", "j8.b.B", 2);
        decides(on("appB"), "appA");

        // j8.b goes free-form: the newest app that is not free-form is the top app again.
        MiuiFreeFormManager.setFreeFormStacks(WindowMonitor.ACTION_FULLSCREEN_TO_FREEFORM,
                Collections.singletonList(new MiuiFreeFormStackInfo(0, "j8.b", false, 0)));
        decides(on("appA", "ffB"), "appB", "mainA");
        // With j8.a.Settings gone, j8.a.Main is the newest activity of j8.a again.
        activity(802, "j8.a", "j8.a.Settings", 4);
        decides(on("appA", "mainA"));
        MiuiFreeFormManager.setFreeFormStacks(WindowMonitor.ACTION_FREEFORM_TO_FULLSCREEN, Collections.emptyList());
        decides(on("appB"), "ffB");
        // The same as a mini free-form window that is expanded to fullscreen.
        MiuiFreeFormManager.setFreeFormStacks(WindowMonitor.ACTION_FULLSCREEN_TO_MINIFREEFORM,
                Collections.singletonList(new MiuiFreeFormStackInfo(1, "j8.b", false, 0)));
        decides(on("appA", "ffB"), "appB");
        MiuiFreeFormManager.setFreeFormStacks(WindowMonitor.ACTION_MINIFREEFORM_TO_FULLSCREEN, Collections.emptyList());
        decides(on("appB"), "ffB");

        // The last resumed activity leaves: the engine is asked again 150 ms later.
        settle();
        // Settling first lets decision find appGone#j8.b/j8.b.B, the title of the decision asked
        // for when this activity leaves.
        activity(803, "j8.b", "j8.b.B", 4);
        decision("appGone#j8.b/j8.b.B");
        decides(on("mainA"), "appB");
        activity(801, "j8.a", "j8.a.Main", 4);
        // With no resumed activity left, no app rule applies.
        decides(on(), "appA");

        // A 500x400 window covers 200000, which meets windowArea 100000:-1; 1018 with the same id
        // removes it.
        hal(1017, "\"id\":81,\"type\":2,\"width\":500,\"height\":400,\"x\":0,\"y\":0,"
                + "\"title\":\"pip\",\"package_name\":\"j8.w\"");
        decides(on("bigWin"));
        hal(1018, "\"id\":81");
        decides(on(), "bigWin");
    }
}
