/*
 * Read-only holder of the call peer's code, name and head; it is the result type of
 * Api.requestUserDetail.
 */
package com.ralritor.smartschool.bean;

/**
 * 通话对方信息
 */
public class CallUserBean {
    private int code;
    private String name;
    private String head;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getHead() {
        return head;
    }
}
