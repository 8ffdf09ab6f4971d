/*
 * Routes the booking convenience operations. The field-values operation needs GET rights and
 * returns the util's response as it is. Cancel, reschedule and ready-for-pickup need UPDATE
 * rights, and the messages AssetBookingUtil returns are added to the request's response. Every
 * other operation goes to DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import org.json.JSONObject;

/**
 * The handler of bookings, their items and booking fields: the booking operations of AssetBookingUtil
 * (_cancel, _reschedule, _ready_for_pickup, _get_values) besides the base ones; a user's booking summary
 * (_get_asset_summary) is an operation of the user.
 */
public class AssetBookingHandler extends DefaultEntityHandler {

    public AssetBookingHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        AssetBookingUtil util = AssetBookingUtil.getInstance();
        String operation = apiRequest.convenienceOperationName;
        // The entity's own object inside the input, so {"<name>": {"comments": "x"}} gives
        // {"comments": "x"}; null when the request has no input JSON.
        JSONObject input = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
        EntityMessages messages;
        if (AssetBookingUtil.GETFIELDVALUES.equals(operation)) {
            authorize(apiRequest, EntityOperation.GET, null);
            apiRequest.er = util.getBookingFieldValues(apiRequest);
            return new APIResult(apiRequest.er);
        } else if (AssetBookingUtil.CANCEL.equals(operation)) {
            authorize(apiRequest, EntityOperation.UPDATE, null);
            // A cancel on one record's path acts on that id; without one it acts on the ids the
            // input lists.
            Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData.getEntityIDs();
            messages = util.cancelBookingItem(ids, input == null ? null : input.optString("comments", null));
        } else if (AssetBookingUtil.RESCHEDULE.equals(operation)) {
            authorize(apiRequest, EntityOperation.UPDATE, null);
            // Reschedule always gets an object, an empty one when there is no input.
            messages = util.rescheduleBooking(apiRequest.entityId, input == null ? new JSONObject() : input);
        } else if ("ready_for_pickup".equals(operation)) {
            authorize(apiRequest, EntityOperation.UPDATE, null);
            messages = util.markAsReadyForPickUp(apiRequest);
        } else {
            return super.handleOperation(apiRequest);
        }
        apiRequest.er.addMessages(messages);
        return new APIResult(apiRequest.er);
    }
}
