package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The product's texts for the API and its notifications.
 */
public class SDResourceBundle {

    /** The text of the key, as SDPAPIUtil.getI18NString gives it. */
    public static String getI18nMsg(String key) {
        return SDPAPIUtil.getI18NString(key);
    }
}
