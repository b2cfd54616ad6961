/*
 * Adapts an RxJava Observer into simpler hooks: onSubscribe calls onInit, onNext calls onResponse,
 * and onError shows a default message before calling onErr. ActivityDestoryExeception is dropped
 * entirely and never reaches onErr. With a non-null context, Http510Exception messages appear in a
 * dialog and other recognised errors as a bottom toast; a null context skips all UI but still
 * calls onErr.
 */
package com.ralritor.smartschool.http;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.ralritor.smartschool.common.utils.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 默认处理请求异常的Observer
 *
 * @param <T>
 */
public class HttpObserver<T> implements Observer<T> {
    private Context activity;

    public HttpObserver(Context activity) {
        this.activity = activity;
    }

    @Deprecated
    @Override
    public final void onSubscribe(Disposable d) {
        onInit();
    }

    @Override
    public void onComplete() {
    }

    public void onInit() {

    }

    @Deprecated
    @Override
    public final void onNext(T value) {
        onResponse(value);
    }

    public void onResponse(T response) {
    }

    @Deprecated
    @Override
    public void onError(Throwable e) {
        if (e instanceof ActivityDestoryExeception) {
            return;
        }
        if (activity != null) {
            if (e instanceof Http510Exception) {// 对话框提示
                showDialog(e.getMessage());
            } else {
                String msg = parseDefaultException(e);
                // Unrecognised exception types map to an empty string, so they show no toast but
                // still reach onErr.
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.showToastBottom(activity, msg);
                }
            }
        }
        onErr(e);
    }

    private String parseDefaultException(Throwable e) {

        if (e == null)
            return "";

        if (e instanceof UnknownHostException) {
            return "网络异常";
        } else if (e instanceof SocketTimeoutException) {
            return "服务器长时间未响应";
        } else if (e instanceof ConnectException) {
            return "加载服务失败，请检查网络";
        } else if (e instanceof HttpException) {
            // Uses the server-supplied message; a null message shows nothing because
            // TextUtils.isEmpty treats null as empty.
            return e.getMessage();
        } else {
            return "";
        }
    }


    private void showDialog(String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", null).show();
    }

    public void onErr(Throwable e) {

    }


}
