/*
 * Keeps a sorted list of distinct positive thresholds and maps a number to the band between two
 * neighbouring thresholds, either as a band index or as the pair of bounds around it.
 */
package com.xiaomi.cameramind.intentaware.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;

public class IntegerThreshold {

    private ArrayList<Integer> mThresholds = new ArrayList<>();

    /**
     * Ignores zero, negative and duplicate values and re-sorts after each insert so lookups can
     * scan in ascending order. All stored values are positive, so the comparator's subtraction
     * can't overflow.
     */
    public void addThreshold(int threshold) {
        if (threshold <= 0) {
            return;
        }
        if (mThresholds.contains(threshold)) {
            return;
        }
        mThresholds.add(threshold);
        mThresholds.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                return t1 - t2;
            }
        });
    }

    public Integer get(int i) {
        return mThresholds.get(i);
    }

    public void clear() {
        mThresholds.clear();
    }

    /**
     * threshold = 1,2,3,4
     * 1st scope: (<1)
     * 2nd scope: (>=1 && <2)
     * 3rd scope: (>=2 && <3)
     * 4th scope: (>=3 && <4)
     * 5th scope: (>= 4)
     */
    public int getScopeIndex(int num) {
        // With thresholds [10, 20, 30], 5 gives 0, 25 gives 2 and 35 gives 3; -1 means the list is
        // empty.
        int size = mThresholds.size();
        if (size == 0) {
            return -1;
        }
        for (int i = 0; i < size; i++) {
            if (num < mThresholds.get(i)) {
                return i;
            }
        }
        return mThresholds.size();
    }

    /**
     * The threshold at index is the upper bound of that band. Returns -1 for an empty list or an
     * index past the end.
     */
    public int getScope(int index) {
        int size = mThresholds.size();
        if (size == 0) {
            return -1;
        }
        if (index <= size-1) {
            return mThresholds.get(index);
        }
        return -1;
    }

    /**
     * @return first-> >= threshold; second -> < threshold
     */
    public Pair<Integer, Integer> getNearScope(int temp) {
        // Scans down from the highest threshold to the first one not above temp. With [10, 20,
        // 30], 25 gives (20, 30), 35 gives (30, Integer.MAX_VALUE), and 5 gives null.
        int size = mThresholds.size();
        if (size == 0) {
            return null;
        }
        int min;
        int max;
        for (int i = size - 1; i >= 0; i--) {
            if (temp >= mThresholds.get(i)) {
                min = mThresholds.get(i);
                if (i < size - 1) {
                    max = mThresholds.get(i + 1);
                } else {
                    max = Integer.MAX_VALUE;
                }
                return Pair.create(min, max);
            }
        }
        return null;
    }

    public int size() {
        return mThresholds.size();
    }

    @Override
    public String toString() {
        return mThresholds.toString();
    }
}
