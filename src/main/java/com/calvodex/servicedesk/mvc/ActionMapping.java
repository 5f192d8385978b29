package com.calvodex.servicedesk.mvc;

/**
 * The mapping of a request path to its action.
 */
public class ActionMapping {

    /** No pages are mapped: actions write their answer themselves, so every name gives null. */
    public ActionForward findForward(String name) {
        return null;
    }
}
