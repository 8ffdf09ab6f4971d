/*
 * Carries everything one API call needs while it runs, mostly as public fields that handlers read
 * and fill in. The constructor writes the record id into the input and starts an empty response
 * named after the entity. getInstance sets navigation and authorization for internal calls, and
 * SubApiRequest takes the parent's user and authorization switch. beginTxn must come before
 * commitTxn and endTxn; both act only if this request began a transaction, so endTxn after a
 * commit does nothing.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Transaction;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One API call: the entity and operation, the record's id, the user, the input, the parent path it came
 * through, and the response being built. Calls from HTTP and from the application's own code are
 * alike.
 */
public class APIRequest {

    private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

    /** Switches of a call made by the application itself. */
    public static class RequestPolicy {
        /**
         * Defaults to false and is copied into sub requests, so an internal call's setting also
         * reaches its child calls.
         */
        public boolean skipAuthorization;
    }

    /** A call for a child record written inside its parent's input, in the parent's transaction. */
    public static class SubApiRequest extends APIRequest {

        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest, Entity entity, EntityOperation operation, Long entityId, InputData inputData) {
            // The user comes from the parent, so a child call always runs as the parent's user.
            super(entity, operation, entityId, parentRequest.userId, inputData);
            this.parentRequest = parentRequest;
            this.requestPolicy.skipAuthorization = parentRequest.requestPolicy.skipAuthorization;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }
    }

    public EntityOperation operation;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public Entity entity;
    public Long entityId;
    public Long userId;
    public InputData inputData;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public NavigationInfo navigationInfo;
    public AuthInfo authInfo = new AuthInfo();
    public RequestPolicy requestPolicy = new RequestPolicy();

    private String relationshipName;
    private final Map<String, Object> transientValues = new HashMap<>();
    private boolean txnBegun;

    public APIRequest(Entity entity, EntityOperation operation, Long entityId, Long userId, InputData inputData) {
        this.entity = entity;
        this.operation = operation;
        this.entityId = entityId;
        this.userId = userId;
        this.inputData = inputData;
        // The response is named after the entity, not after any relationship name set later.
        this.er = new EntityOrRelationshipResponse(entity.getName());
        if (inputData != null) {
            // Writes the request's id into the input, so the two agree even when the input arrived
            // with a different id.
            inputData.setEntityId(entityId);
        }
    }

    /** A call made by the application's own code, for the entity of the input. */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipAuthorization, EntityOperation operation, boolean isSubRequest, Long userId) {
        // The entity and id are taken from the input, so the input must already hold them.
        APIRequest request = new APIRequest(inputData.getEntity(), operation, inputData.getEntityId(), userId, inputData);
        request.navigationInfo = navigationInfo;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        return request;
    }

    public void setResult(APIResult result) {
        this.result = result;
    }

    public boolean isSubRequest() {
        return false;
    }

    /** The name the call was made under: the parent's relationship name on a parent path, else the entity's. */
    public String getEntityOrRelationshipName() {
        return relationshipName != null ? relationshipName : entity.getName();
    }

    public void setEntityOrRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /** Begins the call's transaction; inside a running one it is a savepoint of it. */
    public void beginTxn() throws DataAccessException {
        Transaction.getInstance().begin();
        // The flag is set only after begin returns, so a failing begin leaves endTxn nothing to
        // roll back.
        txnBegun = true;
    }

    public void commitTxn() throws DataAccessException {
        if (txnBegun) {
            // The flag is cleared before committing, so endTxn does not roll back after a failed
            // commit.
            txnBegun = false;
            Transaction.getInstance().commit();
        }
    }

    /** Rolls back what this call began and did not commit. */
    public void endTxn() {
        if (txnBegun) {
            // Rollback errors are logged, not thrown, so endTxn can run in a finally block without
            // hiding the original exception.
            txnBegun = false;
            try {
                Transaction.getInstance().rollback();
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Rollback failed", e);
            }
        }
    }
}
