/*
 * Stand-in for com.mobile.base.http, an outside library that can't be had: only the members that
 * the components call.
 */
package com.mobile.base.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's URL and the form parameters it posts.
 */
public class BaseRequest {

    private final String mUrl;
    private final Map<String, String> mPostParams = new LinkedHashMap<String, String>();

    public BaseRequest(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void putPostParams(String key, int value) {
        mPostParams.put(key, String.valueOf(value));
    }

    public void putPostParams(String key, String value) {
        mPostParams.put(key, value);
    }

    Map<String, String> getPostParams() {
        return mPostParams;
    }
}
