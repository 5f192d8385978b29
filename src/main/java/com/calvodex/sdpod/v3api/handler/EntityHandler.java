package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * Handles the API calls of an entity.
 */
public interface EntityHandler {

    /** Runs the call: its custom operation, or get, list, add, edit or delete. */
    APIResult processRequest(APIRequest apiRequest) throws Exception;
}
