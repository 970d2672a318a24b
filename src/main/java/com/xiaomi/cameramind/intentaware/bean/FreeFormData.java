/*
 * Immutable holder for one window record. The constructor stores a window state, a package name, a
 * pin-mode flag and a user id, the getters return them unchanged, and toString renders all four
 * fields for logging. No field can change after construction.
 */
package com.xiaomi.cameramind.intentaware.bean;

public class FreeFormData {

    final int mWindowState;
    final String mPackageName;
    final boolean mPinMode;
    final int mUserId;

    public FreeFormData(int windowState, String packageName, boolean pinMode, int userId) {
        mWindowState = windowState;
        mPackageName = packageName;
        mPinMode = pinMode;
        mUserId = userId;
    }

    public int getWindowState() {
        return mWindowState;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isPinMode() {
        return mPinMode;
    }

    public int getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return "FreeFormData{" +
                "mWindowState=" + mWindowState +
                ", mPackageName='" + mPackageName + '\'' +
                ", mPinMode=" + mPinMode +
                ", mUserId=" + mUserId +
                '}';
    }
}
