/*
 * Handles JSON messages that page JavaScript sends through postMessage and acts on each by its
 * "api" value. Depending on that value it sets push aliases and opens the socket, starts an
 * outgoing call, logs out, forwards back, refresh or QR-scan requests to a listener, returns app
 * data to the page, or opens a browser. Replies call the page function named in "handle" through a
 * "javascript:" URL. That URL is loaded via a Handler bound to the thread that created this
 * object. userId is the only state kept between messages.
 */
package com.ralritor.smartschool.interfaces;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.ralritor.smartschool.MyApplication;
import com.ralritor.smartschool.common.utils.ToastUtils;
import com.ralritor.smartschool.common.utils.Utils;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.ui.VoipActivity;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncJavaScriptInterface {

    WebView webView;
    Context mContext;
    /**
     * Created with the object, so it posts to the looper of the constructing thread; replies and
     * browser launches go through it rather than the JavaScript bridge thread.
     */
    Handler handler = new Handler();
    /**
     * Last id from a login message; compared on each login so push aliases are only set when the
     * id changes.
     */
    private String userId ;


    /**
     * While null, goback, isRefresh and openQrcodeScan messages do nothing.
     */
    private OnWebViewGoBackListener onWebViewGoBackListener ;

    public void setOnWebViewGoBackListener(OnWebViewGoBackListener onWebViewGoBackListener) {
        this.onWebViewGoBackListener = onWebViewGoBackListener;
    }

    public FuncJavaScriptInterface(Context context, WebView webView) {
        this.webView = webView;
        mContext = context;
    }

    /**
     * Expects a message like {"api":"appVersion","handle":"cb","data":{...}}; "handle" becomes ""
     * when absent, and "api" is trimmed so " login " still matches.
     */
    @JavascriptInterface
    public void postMessage(String str){
        Log.d("devtag6666",str);
        try {
            JSONObject jsonObject = new JSONObject(str);

            JSONObject data =null;
            // data stays null when the message has no "data" key; a "data" value that is not an
            // object throws JSONException instead.
            if(jsonObject.has("data") ){
                data =  jsonObject.getJSONObject("data");
            }
            String handle = jsonObject.optString("handle");
            String action= null;
            if(jsonObject.has("api")){
                action = jsonObject.getString("api").trim();
            }

            switch (action){

                case "login":
                    final String loginId = data.optString("userId");
                    if(!TextUtils.isEmpty(loginId)){
                        // Example: with userId "a", a login for "a" skips both alias calls, while
                        // a login for "b" sets both aliases to "b".
                        if(TextUtils.isEmpty(userId) || !TextUtils.equals(userId, loginId)){
                            PushAgent.getInstance(MyApplication.getApp()).setAlias(loginId, "customer", (b, s) -> {
                                Log.d("devtag666", b + "...." + s);
                            });

                            JPushInterface.setAlias(mContext, 1, loginId);
                        }

                        // Stored before connecting; the socket connection is started on every
                        // login with a non-empty id, even a repeated one.
                        userId = loginId;

                        Log.d("devtag6666",  loginId + "");
                        //连接socket
                        SocketManager.getSingleton().startSocketConnection(loginId);
                    }
                    break;

                case "openCall":
                    String callId = data.optString("callId");
                    if(!TextUtils.isEmpty(callId)){
                        // callStatus 0 means idle; setting it to 1 here makes a second openCall
                        // show the busy toast instead of launching another call screen.
                        if(SocketManager.getSingleton().callStatus == 0){
                            SocketManager.getSingleton().callStatus = 1;

                            String callName = data.optString("callName");

                            Intent intent = new Intent(mContext, VoipActivity.class);
                            intent.putExtra("callUserId", callId);
                            intent.putExtra("callUserName", callName);
                            mContext.startActivity(intent);
                            // The socket call starts 500 ms after the call screen is requested.
                            new Handler().postDelayed(() -> {
                            SocketManager.getSingleton().startCall(mContext, callId);

                            }, 500);
                        }else{
                            ToastUtils.showToastCenter(mContext, "正在通话中...");
                        }
                    }
                    break;
                // userId is not cleared here, so a later login with the same id still skips alias
                // setting.
                case "loginOut":
                    SocketManager.getSingleton().onLogOut();
                    break;
                case "goback":
                    if(onWebViewGoBackListener != null){
                        onWebViewGoBackListener.onGoBack();
                    }
                    break;
                case "isRefresh":
                    if(onWebViewGoBackListener != null){
                        onWebViewGoBackListener.onRefresh();
                    }
                    break;
                case "openQrcodeScan":
                    if(onWebViewGoBackListener != null){
                        // The handle is passed on so the listener can answer the page callback
                        // itself.
                        onWebViewGoBackListener.onNeedOpenCameraQrCode(handle);
                    }
                    break;
                case "appVersion":
                    String versionName = Utils.getVersionName(MyApplication.getApp());
                    // Without a handle nothing is sent; with handle "onVer" and version "abc" the
                    // page runs onVer({action:'success',data:"abc"}), quote escaping the string.
                    if(!TextUtils.isEmpty(handle)){
                        handler.post(() -> {
                            String javascript = "javascript:"+handle+"({action:'success',data:"+JSONObject.quote(versionName)+"})";
                            webView.loadUrl(javascript);
                        });
                    }

                    break;
                case "appDeviceToken":
                    // The page gets no reply at all when the token or handle is empty.
                    if(!TextUtils.isEmpty(MyApplication.getApp().getDeviceToken()) && !TextUtils.isEmpty(handle)){
                        handler.post(() -> {
                            String javascript = "javascript:"+handle+"({action:'success',data:"+JSONObject.quote(MyApplication.getApp().getDeviceToken())+"})";
                            webView.loadUrl(javascript);
                        });
                    }
                    break;
                case "openBrowser":
                    String url = data.optString("url");
                    // An empty url does nothing; otherwise ACTION_VIEW lets the system pick the
                    // app that opens it.
                    handler.post(() -> {
                        if(!TextUtils.isEmpty(url)){
                            Uri uri = Uri.parse(url);
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                            mContext.startActivity(intent1);
                        }

                    });
                    break;

            }
        } catch (JSONException e) {
            // Malformed JSON ends handling after the stack trace; the page gets no reply.
            e.printStackTrace();
        }
    }
    /**
     * Implemented by the screen hosting the WebView to react to navigation, refresh and scan
     * requests.
     */
    public interface OnWebViewGoBackListener{
        void onGoBack();
        void onNeedOpenCameraQrCode(String handle);
        void onRefresh();
    }
}
