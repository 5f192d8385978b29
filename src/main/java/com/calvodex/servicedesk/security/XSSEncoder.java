package com.calvodex.servicedesk.security;

/**
 * Encodes text for a place in an HTML page or in a JavaScript string; null becomes "".
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** The text with &amp; &lt; &gt; " ' as character references. */
    public String encodeHTML(String text) {
        StringBuilder encoded = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            encoded.append("&<>\"'".indexOf(c) >= 0 ? "&#" + (int) c + ";" : String.valueOf(c));
        }
        return encoded.toString();
    }

    /** The text with \ ' " &lt; &gt; &amp; and control characters as \xHH escapes. */
    public String encodeJS(String text) {
        StringBuilder encoded = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            encoded.append(c < 0x20 || "\\'\"<>&".indexOf(c) >= 0 ? String.format("\\x%02x", (int) c) : String.valueOf(c));
        }
        return encoded.toString();
    }
}
