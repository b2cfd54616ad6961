/*
 * Builds a transformer that subscribes on the io scheduler and delivers on the main thread. The
 * checks after that also run on the main thread. If the context is a finishing or destroyed
 * activity, an item or error becomes ActivityDestoryExeception. Other errors are mapped by HTTP
 * status, and completion passes through.
 */
package com.ralritor.smartschool.http;

import android.app.Activity;
import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxTransformers {

    /**
     * io线程请求, 主线程回调; HTTP错误转为 Http510Exception / HttpException, 页面已关闭时转为 ActivityDestoryExeception
     */
    public static <T> ObservableTransformer<T, T> handCommonResult(Context context) {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(t -> isDestroyed(context) ? Observable.<T>error(new ActivityDestoryExeception()) : Observable.just(t),
                        e -> Observable.<T>error(isDestroyed(context) ? new ActivityDestoryExeception() : toFrameException(e)),
                        Observable::empty);
    }

    private static boolean isDestroyed(Context context) {
        // A context that is not an Activity, such as the application, never counts as destroyed.
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    private static Throwable toFrameException(Throwable e) {
        if (!(e instanceof retrofit2.HttpException)) {
            return e;
        }
        retrofit2.HttpException httpException = (retrofit2.HttpException) e;
        // A 510 response's error body holds the server's text. If reading it fails, for example
        // when there is no error body, the status message is kept. Other codes give text such as
        // 服务器错误(404).
        if (httpException.code() == 510) {
            String message = httpException.message();
            try {
                message = httpException.response().errorBody().string();
            } catch (Exception ignored) {
            }
            return new Http510Exception(message);
        }
        return new HttpException("服务器错误(" + httpException.code() + ")");
    }
}
