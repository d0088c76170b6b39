/*
 * Stand-in for the Qiniu upload SDK (the served one reaches fixed public addresses): how an upload
 * went.
 */
package com.qiniu.android.http;

public class ResponseInfo {
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }
}
