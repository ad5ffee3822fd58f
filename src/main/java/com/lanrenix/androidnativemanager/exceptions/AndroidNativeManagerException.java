/*
 * Checked exception that carries only a message describing the failure.
 */
package com.lanrenix.androidnativemanager.exceptions;

public class AndroidNativeManagerException extends Exception {
    public AndroidNativeManagerException(String message){
        super(message);
    }
}
