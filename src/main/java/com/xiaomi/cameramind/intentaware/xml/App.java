/*
 * Represents an app tag with a priority, a package name and a source XML file, and picks the
 * actions that apply to it. Only profiles named by RuleMap.mSelectedProfile are entered. Their
 * actions and the app's own actions go to a local list, which RuleMap.margeActions processes
 * before anything reaches the caller's list.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.RuleMap;

import java.util.ArrayList;

public final class App extends XmlTag {
    public static final String TAG = "App";
    private int mPrio = 0;
    private String mPackageName = "";
    private String mXmlFile = "";

    public App() {
        setTagName("app");
    }

    public int getPrio() {
        return mPrio;
    }

    public void setPrio(int prio) {
        mPrio = prio;
    }

    public void setXmlFile(String xmlFile) {
        mXmlFile = xmlFile;
    }

    public String getXmlFile() {
        return mXmlFile;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
    public boolean pickAction(ArrayList<Action> outActions) {
        boolean isBreak = false;
        ArrayList<Action> underAppActions = new ArrayList<Action>();
        CamLog.d(TAG, "        app:" + toString());

        // A break tag, or a break reported by a selected profile, ends the loop; the actions
        // already collected are still merged and returned below.
        for (int k = 0; k < getSubTags().size(); k++) {
            XmlTag appSubTag = getSubTags().get(k);
            if (appSubTag instanceof Profile) {
                Profile profile = (Profile) appSubTag;
                // A profile whose name differs from the selected one is skipped entirely, together
                // with any break inside it.
                if (RuleMap.mSelectedProfile.equals(profile.getProfileName())) {
                    isBreak = profile.pickAction(underAppActions);
                    if (isBreak) {
                        break;
                    }
                }
            } else if (appSubTag instanceof Break) {
                isBreak = true;
                break;
            } else if (appSubTag instanceof Action) {
                Action action = (Action)appSubTag;
                underAppActions.add(action);
            }
        }
        // merge the actions collected under this app
        outActions.addAll(RuleMap.margeActions(underAppActions, true));
        return isBreak;
    }
}
