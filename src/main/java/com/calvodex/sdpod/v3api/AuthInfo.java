package com.calvodex.sdpod.v3api;

/**
 * The operation being authorized: get, add, edit, delete or a custom operation's name.
 */
public class AuthInfo {

    public String operationName;

    public AuthInfo(String operationName) {
        this.operationName = operationName;
    }
}
