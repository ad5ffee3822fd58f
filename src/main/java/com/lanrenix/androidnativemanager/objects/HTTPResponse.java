/*
 * Holds an HTTP status code, a response body and an online flag, all set once by the constructor
 * and afterwards only read through getters, with no setters; toString prints all three fields on
 * one line.
 */
package com.lanrenix.androidnativemanager.objects;

public class HTTPResponse {
    private int mHTTPCode;
    private String mBody;
    private boolean mIsOnline;

    @Override
    public String toString() {
        return "HTTPResponse{" +
                "mHTTPCode=" + mHTTPCode +
                ", mBody='" + mBody + '\'' +
                ", mIsOnline=" + mIsOnline +
                '}';
    }

    public HTTPResponse(int code, String body, boolean online){
        this.mHTTPCode = code;
        this.mBody = body;
        this.mIsOnline = online;
    }

    public int getHTTPCode() {
        return mHTTPCode;
    }

    public String getBody() {
        return mBody;
    }

    public boolean isOnline() { return mIsOnline; }
}
