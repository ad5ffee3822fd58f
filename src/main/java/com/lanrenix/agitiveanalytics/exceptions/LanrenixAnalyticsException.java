/*
 * Checked exception whose message names what went wrong in the analytics code.
 */
package com.lanrenix.agitiveanalytics.exceptions;

public class LanrenixAnalyticsException extends Exception {
    public LanrenixAnalyticsException(String message){
        super(message);
    }
}
