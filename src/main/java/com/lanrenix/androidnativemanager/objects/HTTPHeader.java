/*
 * Holds one header pair for HTTPManager.postSynchronized, which passes it to setRequestProperty;
 * there are no setters, so the pair stays as constructed.
 */
package com.lanrenix.androidnativemanager.objects;

/**
 * Immutable HTTP request header: a name and its value.
 */
public class HTTPHeader {
    private String mName;
    private String mValue;

    @Override
    public String toString() {
        // Values are shown raw, e.g. HTTPHeader{mName='Accept', mValue='text/plain'}.
        return "HTTPHeader{" +
                "mName='" + mName + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    public HTTPHeader(String name, String value){
        this.mName = name;
        this.mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
