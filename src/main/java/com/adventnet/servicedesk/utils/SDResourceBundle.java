package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's texts, from ApplicationResources.properties; every user reads them in English.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(Long userId) {
        bundle = ResourceBundle.getBundle("ApplicationResources", Locale.ENGLISH);
    }

    /** The texts for the user of the request. */
    public SDResourceBundle(HttpServletRequest request) {
        this((Long) null);
    }

    public SDResourceBundle(Locale locale) {
        bundle = ResourceBundle.getBundle("ApplicationResources", locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The text with {0}, {1}, ... replaced by the arguments. */
    public String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
