/*
 * Caches one Retrofit service per interface class, built on first request from the host registered
 * for that class in hostMap. getApi builds it with the headers from getHeaders, getApiNoHeader
 * builds it without them, and both methods read and write the same apiMap entry. getApiPicture
 * builds a new service on every call. reset clears the cache, so the next request rebuilds the
 * service.
 */
package com.ralritor.smartschool.http;

import com.ralritor.smartschool.common.constants.Api;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取对应host的Api
 */
public class Network {
    private static Map<Class, Object> apiMap = new HashMap<>();
    private static Map<Class, String> hostMap = new HashMap<>();

    static {
        hostMap.put(Api.class, "http://api.example:8084");
    }

    public static synchronized <T> T getApi(Class<T> classApi) {
        T t = (T) apiMap.get(classApi);
        if (t == null) {
            String api = hostMap.get(classApi);
            if (api != null) {
                t = ApiFactory.get(api, classApi, getHeaders());
                apiMap.put(classApi, t);
            } else {
                // An interface with no registered host throws here rather than being built.
                throw new IllegalArgumentException("未配置host：" + classApi);
            }
        }
        return t;
    }

    public static synchronized <T> T getApiPicture(Class<T> classApi) {
        return ApiFactory.get("http://picture.example", classApi, getHeaders());
    }

    public static synchronized <T> T getApiNoHeader(Class<T> classApi) {
        T t = (T) apiMap.get(classApi);
        if (t == null) {
            String api = hostMap.get(classApi);
            if (api != null) {
                t = ApiFactory.get(api, classApi);
                apiMap.put(classApi, t);
            } else {
                throw new IllegalArgumentException("未配置host：" + classApi);
            }
        }
        return t;
    }

    // 获取请求拦截header
    public static Map<String, String> getHeaders() {
        // Returns a new, empty map, so ApiFactory adds no extra headers.
        Map<String, String> headers = new HashMap<>();

        return headers;
    }

    public static void reset() {
        apiMap.clear();
    }
}
