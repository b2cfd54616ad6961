/*
 * Builds Retrofit service proxies, each backed by a freshly configured OkHttp client. The client
 * first adds the given map entries as request headers through an anonymous GlobalHttpHandler, then
 * passes the request through RequestInterceptor, and in debug mode logs full bodies via
 * OkHttpLogger. It also sets an 8-second connect timeout, a TLS socket factory built on the
 * platform default trust, and ApiDns for IPv4-first resolution. Responses are converted with Gson
 * and exposed through RxJava2 call adapters.
 */
package com.ralritor.smartschool.http;

import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {

    /**
     * Same as the three-argument form with null params, so no extra headers are added.
     */
    public static <T> T get(String api, Class<T> clazz) {
        return get(api, clazz, null);
    }

    public static <T> T get(String api, Class<T> clazz, Map<String, String> params) {
        // Every call builds a new Retrofit and a new client, so callers that want reuse must cache
        // the returned proxy, as Network does.
        return new Retrofit.Builder()
                .client(getDefaultClient(params))
                .baseUrl(api)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(clazz);
    }

    public static OkHttpClient getDefaultClient(Map<String, String> params) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(8, TimeUnit.SECONDS);
        // Created per client so that it captures this call's params; both interceptors below share
        // this one instance.
        final GlobalHttpHandler globalHttpHandler = new GlobalHttpHandler() {
            @Override
            public Response onHttpResultResponse(String httpResult, Interceptor.Chain chain, Response response) {
                return response;
            }

            @Override
            public Request onHttpRequestBefore(Interceptor.Chain chain, Request request) {
                // Null or empty params leave the request unchanged; otherwise each entry is added
                // as a header, so a name already on the request gets a second value rather than
                // being replaced.
                if (params==null||params.isEmpty()) {
                    Log.d("onHttpRequestBefore", "onHttpRequestBefore: " + request.toString());
                    return request;
                } else {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    for (String key : params.keySet()) {
                        // OkHttp's addHeader throws on a null or malformed name or value; the
                        // catch drops only that entry and keeps adding the rest.
                        try {
                            requestBuilder.addHeader(key, params.get(key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("onHttpRequestBefore", "onHttpRequestBefore: " + requestBuilder.build().toString());
                    return requestBuilder.build();
                }
            }
        };
        // Application interceptors run in the order added, so headers are injected before
        // RequestInterceptor runs and, in debug, before the logger records the request.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(globalHttpHandler.onHttpRequestBefore(chain, chain.request()));
            }
        });
        builder.addInterceptor(new RequestInterceptor(globalHttpHandler) {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return super.intercept(chain);
            }
        });
        // The flag is read only when a client is built, so changing it later affects only clients
        // created afterwards.
        if (FrameHelper.isDebug) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new OkHttpLogger());
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
        builder.sslSocketFactory(createSSLSocketFactory());
        builder.dns(new ApiDns());
        return builder.build();
    }

    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        // 使用系统默认的证书校验
        try {
            // Passing null key managers and null trust managers to init makes the context fall
            // back to the platform defaults.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            ssfFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
        }

        // Returns null when getting or initialising the TLS context throws, since the exception is
        // caught and discarded.
        return ssfFactory;
    }


    // 信任全部证书的TrustManager
    public static class TrustAllCerts implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }
    }
}
