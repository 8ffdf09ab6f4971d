/*
 * One entry point through which any API request on an entity is served.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * What serves an API request for an entity.
 */
public interface APIHandler {

    void handleAPICall(APIRequest request) throws Exception;
}
