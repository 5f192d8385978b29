package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Text helpers for HTML that users wrote, handed on to jsoup.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /** The HTML with only the elements and attributes of plain formatting left (no scripts, no event handlers). */
    public String getCleanHTML(String html) {
        return Jsoup.clean(html, Safelist.relaxed());
    }

    /** The text of the HTML without its tags, cut to at most max characters. */
    public String getUnHTMLTrimmedString(String html, int max) {
        String text = Jsoup.parse(html).text();
        return text.length() > max ? text.substring(0, max) : text;
    }
}
