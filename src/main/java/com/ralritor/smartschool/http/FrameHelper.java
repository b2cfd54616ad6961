/*
 * Holds a global debug flag, true until init changes it, read by ApiFactory.
 */
package com.ralritor.smartschool.http;

/**
 * 初始化库
 */
public class FrameHelper {

    public static void init(boolean isDebug) {
        FrameHelper.isDebug = isDebug;
    }

    public static boolean isDebug = true;

}
