/*
 * FrameException whose message HttpObserver shows in a dialog, not a toast.
 */
package com.ralritor.smartschool.http;

/**
 * 需要以对话框提示用户的异常
 */
public class Http510Exception extends FrameException {

    public Http510Exception(String message) {
        super(message);
    }

}
