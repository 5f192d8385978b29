/*
 * The two outcomes an API response's messages can have.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
    SUCCESS, FAILED
}
