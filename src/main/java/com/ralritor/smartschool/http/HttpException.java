/*
 * FrameException whose message HttpObserver shows as a bottom toast.
 */
package com.ralritor.smartschool.http;

/**
 * 服务器错误
 */
public class HttpException extends FrameException {


    public HttpException(String message) {
        super(message);
    }


}
