/*
 * Creates a loan as one record per loaned asset inside a single transaction. Each asset's record
 * goes through the base add as a sub-request, and the first failed asset ends the request with
 * that asset's messages. When the loan names a booking, the booking's booked assets that match the
 * loaned ones and are not yet loaned are then updated to is_loaned true, with the loan passed
 * along as loan_details. The response data is the array of created records, in input order.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of asset loans (LoanResources, a record for each asset loaned). An add loans the assets
 * of loaned_assets from start_time to end_time; a loan from a booking is checked by
 * AssetBookingUtil.handleBookingValidations first, and the booking's booked assets it takes are then
 * marked loaned, which recounts their items and rolls their statuses up.
 */
public class AssetLoanHandler extends DefaultEntityHandler {

    public AssetLoanHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void add(APIRequest apiRequest) {
        // The per-asset sub-requests made below come back here and go straight to the base add, so
        // each writes one record instead of splitting the loan again.
        if (apiRequest.isSubRequest()) {
            super.add(apiRequest);
            return;
        }
        apiRequest.er = new EntityOrRelationshipResponse(entity.getPluralName());
        EntityMessages messages = new EntityMessages();
        try {
            AssetLoanBean loan = (AssetLoanBean) apiRequest.inputData.getBeanObjectInInput();
            authorize(apiRequest, EntityOperation.ADD, loan);
            validate(apiRequest, null, loan, new LinkedHashMap<>());
            // A null booking id means a loan without a booking; no booked assets are updated then.
            Long bookingId = EntityBeanObject.toLong(loan.opt("booking"));
            apiRequest.beginTxn();
            AssetBookingUtil.getInstance().handleBookingValidations(bookingId, loan);
            JSONArray loans = new JSONArray();
            List<Long> assetIds = new ArrayList<>();
            for (int i = 0; i < loan.getLoanedAssets().length(); i++) {
                Object asset = loan.getLoanedAssets().getJSONObject(i).opt("asset");
                // Each record is a copy of the whole loan with asset set to one entry, e.g.
                // loaned_assets [{asset: 5}, {asset: 7}] gives two records, one for asset 5 and
                // one for asset 7.
                JSONObject record = new JSONObject(loan.toString()).put("asset", asset);
                APIRequest sub = new APIRequest.SubApiRequest(apiRequest, entity, EntityOperation.ADD, null,
                        new InputData(entity, new JSONObject().put(entity.getName(), record)));
                super.add(sub);
                apiRequest.er.addMessagesOf(sub.er);
                if (sub.er.getFinalStatus() == MessageType.FAILED) {
                    return; // answered with the asset's failure; nothing of the loan is kept
                }
                loans.put(sub.er.getData());
                assetIds.add(EntityBeanObject.toLong(asset));
            }
            JSONArray bookedAssets = bookingId == null ? new JSONArray()
                    : SDPAPIUtil.getJSONObjectForEntity("asset_booking", bookingId, EntityOperation.GET, null, null, true, null).getJSONArray("booked_assets");
            HashMap<String, Object> loanDetails = new HashMap<>();
            loanDetails.put("loan_details", loan);
            for (int i = 0; i < bookedAssets.length(); i++) {
                BookedAssetBean bookedAsset = (BookedAssetBean) bookedAssets.get(i);
                // Only booked assets that are among this loan's assets and not yet loaned are
                // updated, e.g. booked 5, 7 and 9 with 7 already loaned and a loan of 5 and 7
                // updates 5 only.
                if (bookedAsset.isLoaned() || !assetIds.contains(bookedAsset.getAssetId())) {
                    continue;
                }
                APIRequest update = SDPAPIUtil.invokeUpdateAPI("booked_asset", bookedAsset.getId(), null, new JSONObject().put("is_loaned", true),
                        apiRequest.userId, true, true, true, true, loanDetails, false, false);
                if (!SDPAPIUtil.isAPICallSuccessfull(update)) {
                    // The exception is caught below as a failure, so commitTxn is skipped and
                    // endTxn closes the transaction.
                    throw new SDPAPIException("booking.loan.add.failure", 4001, "loaned_assets");
                }
            }
            apiRequest.commitTxn();
            apiRequest.er.setData(loans);
        } catch (Exception e) {
            messages.addFailure(e);
        } finally {
            apiRequest.er.addMessages(messages);
            // Runs on every path, the early return after a failed asset included.
            apiRequest.endTxn();
        }
    }
}
