/*
 * Builds and runs an internal v3 API call. The builder collects the entity, an optional record id,
 * an optional convenience operation and the input. buildAndInvoke turns them into a path and
 * executes the request through SDPAPIUtil. The result wraps the executed request to expose its
 * success and its response data. The only factory is the GET builder, so every call made through
 * it has operation GET.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * An API call a workflow makes from within the application: built from the entity, record and
 * operation, and run as the current user on the same path as an HTTP call.
 */
public class InternalAPICallDetail {

    /**
     * No instances are made; the class only groups the builder and the result types.
     */
    private InternalAPICallDetail() {
    }

    public static class InternalAPICallBuilder {

        private final Entity entity;
        private final Long id;
        private final EntityOperation operation;
        private String convenienceOperation;
        private JSONObject input;

        private InternalAPICallBuilder(Entity entity, Long id, EntityOperation operation) {
            this.entity = entity;
            this.id = id;
            this.operation = operation;
        }

        /** A GET of the record of the id, or of the entity's records without one. */
        public static InternalAPICallBuilder getBuilderForGetAPI(Entity entity, Long id) {
            return new InternalAPICallBuilder(entity, id, EntityOperation.GET);
        }

        public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
            this.convenienceOperation = convenienceOperation;
            return this;
        }

        /** The call's input_data. */
        public InternalAPICallBuilder setInputJSONObject(JSONObject input) {
            this.input = input;
            return this;
        }

        public InternalAPICallResult buildAndInvoke() throws Exception {
            // Example: with an entity path of "/requests", id 5 and convenience operation "close",
            // the path is "/requests/5/_close". With neither id nor operation, both pieces are
            // left out, giving "/requests".
            String path = entity.getPath() + (id == null ? "" : "/" + id) + (convenienceOperation == null ? "" : "/_" + convenienceOperation);
            return new InternalAPICallResult(SDPAPIUtil.execute(SDPAPIUtil.createRequest(path, operation, input, null)));
        }
    }

    public static class InternalAPICallResult {

        /**
         * The request after execution; both the success test and the output data are read from it.
         */
        private final APIRequest request;

        private InternalAPICallResult(APIRequest request) {
            this.request = request;
        }

        public boolean isAPICallSuccessfull() {
            return SDPAPIUtil.isAPICallSuccessfull(request);
        }

        /** The data of the response: the record, the records or the operation's answer; null when there is none. */
        public Object getOutputData() {
            return request.result == null ? null : request.result.er.getData();
        }
    }
}
