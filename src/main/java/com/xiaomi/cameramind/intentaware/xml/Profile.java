/*
 * Represents a profile tag under an app and collects the actions that apply to it.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.InfoCollector;

import java.util.ArrayList;

public class Profile extends XmlTag {
    public static String TAG="Profile";
    private String mProfileName = "";

    public Profile() {
        setTagName("profile");
    }

    public void setProfileName(String profileName) {
        mProfileName = profileName;
    }

    public String getProfileName() {
        return mProfileName;
    }

    /**
     * Walks sub-tags in order: actions are appended, an activity is entered when its name equals
     * the current top activity from InfoCollector or is "__DEFAULT__", and a break returns true at
     * once. Several activities can contribute in one walk, e.g. a "__DEFAULT__" activity followed
     * by one matching the top activity. A break reported by an entered activity stops the walk.
     */
    public boolean pickAction(ArrayList<Action> outActions) {
        boolean isBreak = false;
        for (int j = 0; j < getSubTags().size(); ++j) {
            XmlTag profileSubTag = getSubTags().get(j);
            if (profileSubTag instanceof Action) {
                Action action = (Action) profileSubTag;
                outActions.add(action);
            } else if (profileSubTag instanceof Activity) {
                Activity activity = (Activity) profileSubTag;
                CamLog.d(TAG,"activity-compare: "+activity.getActivityName()+" -- "+InfoCollector.getInstance().getTopAppActivityName());
                if (activity.getActivityName().equals(InfoCollector.getInstance().getTopAppActivityName()) || "__DEFAULT__".equals(activity.getActivityName())) {
                    isBreak = activity.pickAction(outActions);
                    if (isBreak) {
                        break;
                    }
                }
            } else if (profileSubTag instanceof Break) {
                isBreak = true;
                return isBreak;
            }
        }
        return isBreak;
    }
}
