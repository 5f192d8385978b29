package com.calvodex.servicedesk.mvc;

/**
 * The page an action forwards to.
 */
public class ActionForward {
}
