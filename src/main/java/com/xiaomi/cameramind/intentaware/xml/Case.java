/*
 * Represents a conditional case: its attributes are conditions tested through Attr.match, and when
 * all of them pass, its actions and nested cases are collected. A positive duration attribute
 * holds a match open for that many milliseconds, so conditions are not re-tested. It also
 * schedules a policy re-adjust for when the hold expires.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;

import java.util.ArrayList;

public class Case extends XmlTag {
    private static final String TAG = "Case";
    /**
     * A value of -1 means not computed yet; getDuration replaces it with a value of 0 or more on
     * first use and caches it.
     */
    private long mDuration = -1;
    /**
     * Uptime of the last fresh match; 0 means the case has never matched while it had a duration.
     */
    private long mLastMatchedTime = 0;

    public Case() {
        setTagName("case");
    }

    public boolean pickAction(ArrayList<Action> outActions) {
        boolean shouldSkipConditionCheck = false;
        boolean isBreak = false;
        boolean isMatched = true;
        CamLog.d(TAG, "alexkim mLastMatchedTime:"+mLastMatchedTime+" now:"+ Utils.now()+" duration:"+getDuration());
        // Hold window: with duration 5000 and a fresh match at uptime 10000, a call at 12000 sees
        // 2000 < 5000 and skips every condition check; a call at 15000 or later tests the
        // conditions again.
        if (getDuration() > 0 && mLastMatchedTime > 0) {
            if (Utils.now() - mLastMatchedTime < getDuration()) {
                CamLog.d(TAG, "case matched for duration, " + this.toString());
                shouldSkipConditionCheck = true;
            }
        }

        if (!shouldSkipConditionCheck) {
            // Conditions are ANDed in attribute order, and evaluation stops at the first one that
            // fails.
            for (int j = 0; j < getAttrs().size(); j++) {
                Attr attr = getAttrs().get(j);
                CamLog.d(TAG, "is match ? " + attr.getName() + " " + attr.getValue());
                if (!attr.match()) {
                    CamLog.d(TAG, toString() + " not match : " + attr.getName() + " " + attr.getValue());
                    isMatched = false;
                    break;
                }
            }

            // Every attribute is notified, including those after a failed one that were never
            // tested; this runs only when conditions were evaluated, not during a hold.
            for (int j = 0; j < getAttrs().size(); j++) {
                Attr attr = getAttrs().get(j);
                attr.notifyCaseMatchEnd();
            }
        } else {
            isMatched = true;
        }

        if (isMatched) {
            // Same walk as Activity.pickAction: actions are appended, nested cases recurse, and a
            // break stops the walk and is passed up.
            for (int k = 0; k < getSubTags().size(); ++k) {
                XmlTag caseSubTag = getSubTags().get(k);
                if (caseSubTag instanceof Action) {
                    outActions.add((Action) caseSubTag);
                } else if (caseSubTag instanceof Case) {
                    Case theCase = (Case) caseSubTag;
                    isBreak = theCase.pickAction(outActions);
                    if (isBreak) {
                        break;
                    }
                } else if (caseSubTag instanceof Break) {
                    CamLog.i(TAG, "break at: " + getBreak().formatLocation());
                    isBreak = true;
                    break;
                }
            }
            CamLog.i(TAG, "found matched Case:  " + formatLocation());
        }

        // Only a fresh match restarts the timer, so calls made within the hold do not extend it;
        // each fresh match posts its own delayed adjust on the IntentAwareThread handler.
        if (isMatched && !shouldSkipConditionCheck && getDuration() > 0) {
            mLastMatchedTime = Utils.now();
            // while duration timeout, notify PolicyEngine to re-evaluate scenario
            IntentAwareThread.getHandler().postDelayed(() -> {
                PolicyEngine.getInstance().adjust("case_timeout");
            }, getDuration());
        }

        return isBreak;
    }

    private long getDuration() {
        if (mDuration >= 0) {
            return mDuration;
        }
        // The loop has no break, so the last duration attribute wins if there are several. An
        // unparseable value falls back to 0 and a negative one is clamped to 0, so 0 means no
        // hold.
        for (int j = 0; j < getAttrs().size(); j++) {
            Attr attr = getAttrs().get(j);
            if ("duration".equals(attr.getName())) {
                mDuration = AttrValueUtil.parseLong(attr.getValue(), 0);
            }
        }

        if (mDuration < 0) {
            mDuration = 0;
        }

        return mDuration;
    }
}
