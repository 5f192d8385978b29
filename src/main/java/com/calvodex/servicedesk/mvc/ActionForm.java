package com.calvodex.servicedesk.mvc;

/**
 * The form bean of a submitted page.
 */
public class ActionForm {
}
