/*
 * Holds the rules for one activity name under a profile; the default name "__DEFAULT__" is the one
 * Profile treats as matching any top activity.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.CamLog;

import java.util.ArrayList;

public class Activity extends XmlTag {
    private String mActivityName = "__DEFAULT__";
    public static String TAG="Activity";
    public Activity() {
        setTagName("activity");
    }

    public void setActivityName(String activityName) {
        mActivityName = activityName;
    }

    public String getActivityName() {
        return mActivityName;
    }
    /**
     * Walks sub-tags in document order: actions are appended, nested cases add their own actions,
     * and a break tag stops the walk. Returns true when a break was hit, here or inside a case, so
     * the caller stops too.
     */
    public boolean pickAction(ArrayList<Action> outActions) {
        boolean isBreak = false;
        for (int k = 0; k < getSubTags().size(); ++k) {
            XmlTag activitySubTag = getSubTags().get(k);
            if (activitySubTag instanceof Action) {
                Action action = (Action) activitySubTag;
                outActions.add(action);
            } else if (activitySubTag instanceof Case) {
                Case theCase = (Case) activitySubTag;
                isBreak = theCase.pickAction(outActions);
                if (isBreak) {
                    break;
                }
            } else if (activitySubTag instanceof Break) {
                // Logs the position of the break stored on this activity through setBreak, not the
                // position of the sub-tag just met.
                CamLog.i(TAG, "break at: " + getBreak().formatLocation());
                isBreak = true;
                break;
            }
        }
        return isBreak;
    }
}
