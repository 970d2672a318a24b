/*
 * Turns the value into a set of event names on first request: getEvents splits it on '|', trims
 * each piece, drops empty pieces and caches the result.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class EventDetectorAttr extends Attr {
    private Set<String> mSet;
    @Override
    public void init() throws Exception {

    }

    public Set<String> getEvents(){
        // Later calls return the same cached, mutable set, so "a | b||a" yields {a, b} once and is
        // not parsed again.
        if (mSet!=null){
            return mSet;
        }
        mSet =new HashSet<>();

        String content = getValue();
        if(TextUtils.isEmpty(content)){
            return mSet;
        }
        String[] sps = content.split("\\|");
        for(String sp:sps){
            String line = sp.trim();
            if(!TextUtils.isEmpty(line)){
                mSet.add(line);
            }
        }
        return mSet;
    }
}
