package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A refused or failed API call: 401 unauthenticated, 4001 bad value, 4002 not allowed, 4004
 * internal error, 4007 no such entity, record or operation, 4012 a mandatory value missing, 7001
 * module disabled.
 */
public class SDPAPIException extends Exception {

    private final int errorCode;
    private String fieldName;

    public SDPAPIException(int errorCode) {
        this.errorCode = errorCode;
    }

    /** A refusal of the value of the field, which the error names. */
    public SDPAPIException(int errorCode, String fieldName) {
        this.errorCode = errorCode;
        this.fieldName = fieldName;
    }

    /** The message is the English text of the key. */
    public SDPAPIException(String i18nKey, int errorCode) {
        super(SDPAPIUtil.getI18NString(i18nKey));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The field whose value is refused, or null. */
    public String getFieldName() {
        return fieldName;
    }
}
