/*
 * The four API operations, which APIServlet picks from the HTTP method.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    GET, ADD, UPDATE, DELETE
}
