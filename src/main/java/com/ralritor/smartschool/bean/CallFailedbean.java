/*
 * Carries a call-state type code and an optional notice, which is null when the one-argument
 * constructor is used.
 */
package com.ralritor.smartschool.bean;

/**
 * 通话状态事件
 */
public class CallFailedbean {
    public int type;
    public String notice;

    public CallFailedbean(int type) {
        this.type = type;
    }

    public CallFailedbean(int type, String notice) {
        this.type = type;
        this.notice = notice;
    }
}
