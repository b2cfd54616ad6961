/*
 * Checked base exception holding only a message, extended by HttpException and Http510Exception.
 */
package com.ralritor.smartschool.http;

/**
 * 基本异常
 */
public class FrameException extends Exception {

    public FrameException(String message) {
        super(message);
    }

}
