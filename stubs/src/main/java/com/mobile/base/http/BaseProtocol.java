/*
 * Stand-in for com.mobile.base.http, an outside library that can't be had: only the members that
 * the components call.
 */
package com.mobile.base.http;

/**
 * Parses a reply body; the error message is set by the client when a request fails.
 */
public abstract class BaseProtocol {

    private String mErrorMessage;

    public abstract boolean parseFromJSONProtocol(String result);

    public String getErrorMessage() {
        return mErrorMessage;
    }

    void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
