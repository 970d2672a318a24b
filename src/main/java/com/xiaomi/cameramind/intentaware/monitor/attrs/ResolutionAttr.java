/*
 * Parses a resolution range written as left:right, where each side is either WIDTHxHEIGHT or -1,
 * and exposes the pixel area of each side as a bound. init calls parse, which fills the four width
 * and height fields through one reused regex matcher, then computes an area only when both of its
 * dimensions are positive. A left -1 gives area 0 and a right -1 gives Long.MAX_VALUE, so an open
 * side still compares as a range; "3000x3000:-1" yields 9000000 and Long.MAX_VALUE.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分辨率 "3000x3000:-1"
 */
public class ResolutionAttr extends Attr {
    private int mLeftWidth = 0;
    private int mLeftHeight = 0;
    private int mRightWidth = 0;
    private int mRightHeight = 0;
    private long mLeftArea = 0;
    private long mRightArea = 0;
    /**
     * Created on first use in parse and reset for each side; being transient keeps it out of Java
     * serialization.
     */
    private transient Matcher mMatcher;
    /**
     * Captures named groups width and height. \w also matches letters, which Integer.parseInt then
     * rejects with a NumberFormatException.
     */
    public static final String regStr = "(?<width>\\w+)\\s*x\\s*(?<height>\\w+)";
    public  Pattern mPattern = Pattern.compile(regStr);

    @Override
    public void onEndParsed() {
    }

    @Override
    public void init() throws Exception {
        String valueStr = getValue();
        if(!parse(valueStr)){
            throw new Exception("value format error. expect 123x456 not "+valueStr);
        }
        // A -1 side skips this step and keeps the area that parse set.
        if(mLeftWidth >0 && mLeftHeight>0){
           mLeftArea = mLeftWidth * mLeftHeight;
        }

        if(mRightWidth >0 && mRightHeight>0){
            mRightArea = mRightWidth * mRightHeight;
        }

    }

    public long getLeftArea() {
        return mLeftArea;
    }

    public long getRightArea() {
        return mRightArea;
    }

    private boolean parse(String valueStr){

        if(!valueStr.contains(":")){
            return false;
        }
        String[] range = valueStr.split(":");
        String leftStr = range[0].trim();
        String rightStr = range[1].trim();

        if(leftStr.equals("-1")){
            mLeftWidth = -1;
            mLeftHeight = -1;
            mLeftArea = 0;

        }else {
            if (mMatcher == null) {
                mMatcher = mPattern.matcher(leftStr);
            } else {
                mMatcher.reset(leftStr);
            }
            // find accepts the pattern anywhere in the side, so any extra text around it is
            // ignored.
            if (mMatcher.find()) {
                String widthStr = mMatcher.group("width");
                String heightStr = mMatcher.group("height");

                mLeftWidth = Integer.parseInt(widthStr);
                mLeftHeight = Integer.parseInt(heightStr);
                mMatcher.reset();
            } else {
                mMatcher.reset();
                return false;
            }
        }

        if(rightStr.equals("-1")){
            mRightWidth = -1;
            mRightHeight = -1;
            mRightArea = Long.MAX_VALUE;
        }else {

            if (mMatcher == null) {
                mMatcher = mPattern.matcher(rightStr);
            } else {
                mMatcher.reset(rightStr);
            }

            if(mMatcher.find()){
                String widthStr = mMatcher.group("width");
                String heightStr = mMatcher.group("height");

                mRightWidth = Integer.parseInt(widthStr);
                mRightHeight =Integer.parseInt(heightStr);
                mMatcher.reset();
            }else {
                mMatcher.reset();
                return false;
            }
        }

        return true;
    }
}
