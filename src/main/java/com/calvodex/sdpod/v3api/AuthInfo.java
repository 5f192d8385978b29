package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The operation being authorized: get, add, edit, delete or a custom operation's name, with the
 * call's parent records and the record as it stood before the call.
 */
public class AuthInfo {

    public String operationName;
    public NavigationInfo parentInfo;
    public EntityBeanObject oldBean;

    public AuthInfo(String operationName) {
        this.operationName = operationName;
    }
}
