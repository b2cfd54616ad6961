/*
 * Callback for elapsed call seconds and for hands-free mode being toggled.
 */
package com.ralritor.smartschool.interfaces;

public interface OnCallDurationListener {
    void onCallDuration(long totalSecond);
    void onToggleHandFreeListener(boolean isHandFree);
}
