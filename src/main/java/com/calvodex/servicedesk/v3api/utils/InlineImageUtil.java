package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.regex.Pattern;

/**
 * Images and videos shown inside records.
 */
public class InlineImageUtil {

    /** The URL of an inline image of a record. */
    public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)");

    public static boolean isImageOrVideoField(Field field) {
        return "image".equals(field.getType()) || "video".equals(field.getType());
    }
}
