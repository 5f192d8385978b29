package com.calvodex.sdpod.v3api;

/**
 * What an API operation gives back.
 */
public class APIResult {

    public EntityOrRelationshipResponse response;

    public APIResult(EntityOrRelationshipResponse response) {
        this.response = response;
    }
}
