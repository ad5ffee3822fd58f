/*
 * Holds one form field for HTTPManager.createFormBody, which URL-encodes both parts; there are no
 * setters, so the pair stays as constructed.
 */
package com.lanrenix.androidnativemanager.objects;

/**
 * Immutable POST form field: a name and its value.
 */
public class HTTPParameter {
    private String mName;
    private String mValue;

    @Override
    public String toString() {
        // Shows the values before encoding, e.g. HTTPParameter{mName='a', mValue='x y'}.
        return "HTTPParameter{" +
                "mName='" + mName + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    public HTTPParameter(String name, String value){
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
