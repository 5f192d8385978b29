package com.calvodex.sdpod.v3api;

/**
 * What an API operation gives back.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }
}
