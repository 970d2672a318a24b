/*
 * Builds a cached set of integer window states from the value on the first call: getWindowStates
 * splits the value on '|', parses each trimmed piece with XmlUtil.parserInt and keeps only the
 * non-negative results.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class FreeFormWindowStateAttr extends Attr {
    private Set<Integer> mStates;
    @Override
    public void init() throws Exception {

    }

    public Set<Integer> getWindowStates(){
        if(mStates!=null){
            return mStates;
        }

        mStates = new HashSet<>();
        String content = getValue();
        // An empty value yields an empty set, and that empty set is cached as well.
        if(TextUtils.isEmpty(content)){
            return mStates;
        }
        String[] sps = content.split("\\|");
        for(String sp:sps){
            int v = XmlUtil.parserInt(sp.trim(),-1);
            // Results below zero are dropped, including the -1 passed as parserInt's second
            // argument, so "0|3" gives {0, 3}.
            if(v>=0) {
                mStates.add(v);
            }
        }
        return mStates;
    }
}
