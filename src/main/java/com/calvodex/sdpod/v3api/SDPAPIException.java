package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A refused or failed API call: 401 unauthenticated, 4001 bad value, 4002 not allowed, 4004
 * internal error, 4007 no such entity, record or operation.
 */
public class SDPAPIException extends Exception {

    private final int errorCode;

    public SDPAPIException(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The message is the English text of the key. */
    public SDPAPIException(String i18nKey, int errorCode) {
        super(SDPAPIUtil.getI18NString(i18nKey));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
