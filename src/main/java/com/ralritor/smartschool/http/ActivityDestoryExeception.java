package com.ralritor.smartschool.http;

/**
 * activity或context关闭
 */
public class ActivityDestoryExeception extends Exception {
}
