package com.ralritor.smartschool.bean;

/**
 * 悬浮窗事件: 1 显示, 其他 关闭
 */
public class FloatServiceBean {
    public int type;

    public FloatServiceBean(int type) {
        this.type = type;
    }
}
