package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public EntityMessages rescheduleBooking(final Long entityId,JSONObject inputJSON)
	{
        final String comments=inputJSON.optString("comments");

        JSONObject startTimeJSON = inputJSON.optJSONObject("start_time");
        JSONObject endTimeJSON = inputJSON.optJSONObject("end_time");
        // optLong gives 0 when "value" is absent.
        final Long newStartTime = startTimeJSON.optLong("value");
        final Long newEndTime = endTimeJSON.optLong("value");
        EntityMessages em=new EntityMessages();

        try
        {
            AssetBookingBean booking = (AssetBookingBean)SDPAPIUtil.getJSONObjectForEntity("asset_booking",entityId,EntityOperation.GET,null,null,false,null);

            if(booking == null)
            {
                throw new SDPAPIException(4001,"id");
            }
            Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(booking);
            if(!isRescheduleAllowed){
               throw new Exception("Unable to reschedule the booking, as it is not in open state");
            }

            SelectQuery query=new SelectQueryImpl(Table.getTable("BookedAssets"));

            query.addSelectColumn(Column.getColumn("BookedAssets", "BOOKEDASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ITEMID"));

            query.setCriteria(new Criteria(Column.getColumn("BookedAssets", "BOOKINGID"), entityId,0));
            DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);

            final  Long startTime=booking.getStartTime();
            final  Long endTime=booking.getEndTime();

            // If both times are unchanged, success is reported without any update, and the new
            // comments are not saved.
            if(!(newStartTime.equals(startTime)) || !(newEndTime.equals(endTime)))
            {
                HashMap<Long,Long> newHash=new HashMap<Long,Long>();
                // A widened booking window needs the booked assets to be reassigned
                if((newStartTime < startTime) || (newEndTime > endTime)) {

                    JSONArray bookingItem = booking.getBookingItems();
                    new JSONArray();
                    int bookingItemCount = bookingItem.length();
                    // Collects the assets already picked for earlier items, so the shuffle never
                    // gives one asset to two items of the same booking.
                    JSONArray excludedAssets = new JSONArray();
                    for (int i = 0; i < bookingItemCount; i++) {
                        BookingItemBean itemBean = (BookingItemBean) bookingItem.optJSONObject(i);

                        itemBean = getAssetAvailabilityWithShuffling(itemBean, booking.getUserID(), newStartTime, newEndTime, excludedAssets);

                        JSONArray bookedAssets = itemBean.optJSONArray("booked_assets");
                        int itemBeanCount = bookedAssets.length();
                        for (int j = 0; j < itemBeanCount; j++) {
                            BookedAssetBean bookedAssetBean = (BookedAssetBean) bookedAssets.optJSONObject(j);
                            Long bookedAssetId = bookedAssetBean.getId();
                            Long newAssetId = bookedAssetBean.getAssetId();
                            newHash.put(bookedAssetId, newAssetId);
                            excludedAssets.put(newAssetId);
                        }
                    }
                }
                try
                {
                    // An empty map means the window was only narrowed or kept, so the existing
                    // asset rows stay as they are.
                    if(dObject!=null && dObject.containsTable("BookedAssets") && newHash.size() > 0)
                    {
                        Iterator itr = dObject.getRows("BookedAssets");

                        while (itr.hasNext())
                        {
                            Row bookedAssetRow = (Row)itr.next();

                            if(bookedAssetRow != null)
                            {
                                Long bookedAssetId = (Long)bookedAssetRow.getLong("BOOKEDASSETID");
                                bookedAssetRow.set("ASSETID", newHash.get(bookedAssetId));
                            }
                        }

                        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObject);

                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.INFO, "Exception while rescheduling : "+entityId);
                    em.addLocalizedMesasge(MessageType.FAILED,"booking.reschedule.failure");
                    return em;
                }

                booking.setStartTime(newStartTime);
                booking.setEndTime(newEndTime);
                booking.setComments(comments);
                HashMap transientObj=new HashMap();
                // Marks the update as a reschedule in the transient values passed to the update
                // call.
                transientObj.put("booking_operation","reschedule");
                APIRequest apiReq= APIContext.getAPIRequest();

                // The update uses the entity name and user of the current API request, with the
                // original input JSON.
                APIRequest req=SDPAPIUtil.invokeUpdateAPI(apiReq.getEntityOrRelationshipName(), entityId,null, inputJSON, apiReq.userId, true, false, true, true, transientObj, false, true);
               
                if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                     LOGGER.log(Level.INFO, "Exception while rescheduling : "+entityId);
                     em.addLocalizedMesasge(MessageType.FAILED,"booking.reschedule.failure");
                    return em;
                } 

                em.addLocalizedSuccessMessage("booking.reschedule.success");
                return em;
            }
            else {
                em.addLocalizedSuccessMessage("booking.reschedule.success");
            }
        }
        catch (Exception e)
        {
            // Every failure ends here with the same generic message, including a booking that is
            // not open, missing times and a missing booking id.
            em.addLocalizedMesasge(MessageType.FAILED,"booking.reschedule.failure");
        }
        return em;
	
	}

	public void cancelAllUserBookings(final Long userId,final Long helpDeskID) throws Exception{
		// The caller's thread context is saved here and restored in the finally block, because the
		// cancellations run as the system user.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserId = MDHThreadLocal.getUserId();
		Boolean oldSkipValidation = MDHThreadLocal.skipUserValidation();

		try {
			MDHThreadLocal.setHelpdeskId(helpDeskID);
			MDHThreadLocal.setUserSkipValidation(true);
			MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
			// Turns off the per-item cancel validation for these system-driven cancellations. The
			// finally block resets it to "false" and does not restore any earlier value.
			MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation","true");
			JSONObject listInfo = new JSONObject();
			listInfo.put("get_total_count", true);
			listInfo.put("row_count", 100);

			// Matches items booked by the user whose status is neither Canceled nor Loaned, or
			// whose status is not set.
			JSONObject searchCri = new JSONObject()
					.put("field", "booking.booked_by.id")
					.put("condition", "=")
					.put("value", userId)
					.put("logical_operator", "AND");

			JSONArray children = new JSONArray();

			JSONObject childCri = new JSONObject()
					.put("field", "status.internal_name")
					.put("condition", "!=")
					.put("values", new JSONArray().put("Canceled").put("Loaned"))
					.put("logical_operator", "AND");

			JSONObject statusCri = new JSONObject()
					.put("field", "status")
					.put("condition", "is")
					.put("value",(String)null)
					.put("logical_operator", "OR");

			children.put(childCri);
			children.put(statusCri);

			searchCri.put("children", children);
			int totalCount = 0;
			final String comments = "Booking item has been cancelled, as the user is moved to inactive state / different site.";
		
		// totalCount starts at 0, so the first page is always fetched. After that the loop ends on
		// has_more_rows being false or on start_index passing total_count. With a total_count of
		// 250, pages start at 0, 100 and 200.
		for (int start_index = 0; start_index <= totalCount; start_index += 100) {
			
			listInfo.put("start_index", start_index);
			listInfo.put("search_criteria", searchCri);
						JSONObject resultJSON = getBookingItems(listInfo);
			if (resultJSON == null) {
				break;
			}
			JSONArray assetArray = resultJSON.optJSONArray("booking_items");

			if (assetArray.length() > 0) {
				Long[] entityIds = new Long[assetArray.length()];
				for (int i = 0, len = assetArray.length(); i < len; i++) {
					BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
					entityIds[i] = itemBean.getId();
				}
				cancelBookingItem(entityIds,comments);
			}
				
			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
			boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
			totalCount = resultListJSON.optInt("total_count");
			
			if (!has_more_rows) {
				break;
			}
		}
		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while cancelling the user bookings - cancelAllUserBookings ", e);
			throw e;
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			MDHThreadLocal.setUserId(oldUserId);
			MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
			MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation","false");
		}
	}
	
	public void cancelBookingInProductType(final Long productTypeId) throws Exception {
		JSONObject searchCri = new JSONObject()
				.put("field", "product_type.id")
				.put("condition", "=")
				.put("value", productTypeId)
				.put("logical_operator", "AND");

		JSONArray children = new JSONArray();

		JSONObject childCri = new JSONObject()
				.put("field", "status.internal_name")
				.put("condition", "!=")
				.put("values", new JSONArray().put("Canceled").put("Loaned"))
				.put("logical_operator", "AND");

		JSONObject statusCri = new JSONObject()
				.put("field", "status")
				.put("condition", "is")
				.put("value",(String)null)
				.put("logical_operator", "OR");

		children.put(childCri);
		children.put(statusCri);

		searchCri.put("children", children);
		boolean has_more_rows = true;
		final String comments = "Booking item has been cancelled, as the associated product type is deleted";
		// Each pass requests the first page again without a start index, so the loop moves forward
		// only because the items it cancels stop matching the status criteria.
		while (has_more_rows) {
					JSONObject listInfo = new JSONObject();
					listInfo.put("get_total_count", true);
					listInfo.put("row_count", 100);
					listInfo.put("search_criteria", searchCri);

					JSONObject resultJSON = getBookingItems(listInfo);
					if (resultJSON == null) {
						break;
					}
					JSONArray assetArray = resultJSON.optJSONArray("booking_items");

			if (assetArray.length() > 0) {
				Long[] entityIds = new Long[assetArray.length()];
				for (int i = 0, len = assetArray.length(); i < len; i++) {
					BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
					entityIds[i] = itemBean.getId();
				}
				cancelBookingItem(entityIds,comments);
			}
				
			JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
			has_more_rows = resultListJSON.optBoolean("has_more_rows");
				if (!has_more_rows) {
					break;
				}
			}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public EntityMessages cancelBookingItem(final Long[] bookingItemIds,final String comments) throws Exception
	{
		EntityMessages em=new EntityMessages();
		// Null ids are skipped. A missing item, or one already Canceled or Loaned, throws and
		// stops the loop, and the items before it stay cancelled.
		for(Long entityId : bookingItemIds){
			if(entityId!=null){
				// Each item is loaded through the API so that its status and assets are current.
				BookingItemBean bean= (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item",entityId, EntityOperation.GET,null, null,false,null);
				if(bean==null)
				{
					throw new SDPAPIException(4001, "id");
				}
				String status=bean.getStatusName();
				if(status!=null)
				{
					if("Canceled".equals(status) || "Loaned".equals(status))
					{
						throw new SDPAPIException(4001, "id");
					}
				}

				// Only the assets already loaned stay on the cancelled item
				JSONArray assets=bean.getAssets();
				JSONArray newAssets=new JSONArray();
				int totalcount=0;
				int assetLength=assets.length();
				// The count is reset to the number of loaned assets kept. Two of five assets
				// loaned leaves a count of 2.
				for(int j=0;j<assetLength;j++) {
					JSONObject bookedAsset = assets.optJSONObject(j);
					if(bookedAsset.optBoolean("is_loaned")) {
						newAssets.put(bookedAsset);
						totalcount++;
					}
				}
				bean.setBookedAssets(newAssets);
				bean.setCount(totalcount);

				HashMap transientObj=new HashMap();
				transientObj.put("booking_operation","cancel");
				transientObj.put("COMMENTS",comments);

				// The result of each item is added to the returned messages, so one call can hold
				// both success and failure entries.
				APIRequest req=SDPAPIUtil.invokeUpdateAPI("booking_item",entityId,null,bean,MDHThreadLocal.getUserId(),false,true,true,true,transientObj,false,false);
				if(SDPAPIUtil.isAPICallSuccessfull(req))
				{
					em.addLocalizedSuccessMessage("booking.cancel.success");
				}
				else {
					em.addLocalizedMesasge(MessageType.FAILED,"booking.cancel.failure");
				}
			} 
		}
		return em;
	}

	public JSONObject constructCriteria(final Long productTypeId, final Long siteId, JSONObject criteria){

		JSONObject productCriteria = new JSONObject()
				.put("logical_operator", "AND")
				.put("field", "product_type.id")
				.put("condition", "=")
				.put("value", productTypeId);
		try {
			if (MDHSettings.getInstance().isITHelpdesk()) {
				Long wsID = AssetUtil.getInstance()
					.getComponentTypeId(AssetUtil.getInstance()
							.getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance()
					.getComponentTypeId(AssetUtil.getInstance()
						.getEditedProductType("Server"));
			
				// On an IT helpdesk, Workstation and Server product types are matched on the
				// is_server flag instead of the product type id.
				if ((wsID.equals(productTypeId)) || (serverId.equals(productTypeId))) {
					boolean isServer = serverId.equals(productTypeId);
					productCriteria = new JSONObject()
							.put("logical_operator", "AND")
							.put("field", "is_server")
							.put("condition", "=")
							.put("value", isServer);			
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
			JSONObject siteCriteria = new JSONObject();

			// A null site id or -1 selects assets that have no site.
			if(siteId == null || siteId == -1){
				siteCriteria  = siteCriteria
						.put("logical_operator", "AND")
						.put("field", "site")
						.put("condition", "is")
						.put("value", (String)null);
			}
			else{
				siteCriteria  = siteCriteria
						.put("logical_operator", "AND")
						.put("field", "site.id")
						.put("condition", "=")
						.put("value", siteId);

			}

			JSONArray children = new JSONArray();
			children.put(siteCriteria);

			if(criteria != null){
				// The caller's criteria object is changed in place. It is forced to AND and then
				// pruned to fields allowed for the product type.
				criteria.put("logical_operator", "AND");
				criteria = getValidCriteria(criteria,productTypeId);
				if(criteria != null ){
					children.put(criteria);
				}
			}

			// The result is the product criterion, with the site criterion and the optional caller
			// criteria as its children.
			productCriteria.put("children",children);

			return productCriteria;

	}

	/**
	 * Null criteria count as valid. Any exception from rule parsing or the field lookup makes the
	 * result false.
	 */
	public Boolean isValidCriteria(JSONObject criteria,Long productTypeId){
		boolean isValidCriteria = true;
		if(criteria != null) {
			try {
				String entityName = getEntityNameForProductType(productTypeId);
				RuleParser.getRule(criteria, new EntityRuleValidator(Entity.getByName(entityName), null));

				String criFieldName = criteria.optString("field");
				// Only the first two dot-separated parts are used. "a.b" gives group a and field
				// b, while "b" gives field b and no group.
				String[] fieldstr = criFieldName.split("\\.");
				String criGroup = null, criField = null;

				if (fieldstr.length == 1) {
					criField = fieldstr[0];
				} else {
					criGroup = fieldstr[0];
					criField = fieldstr[1];
				}
				// Only these conditions are accepted. Any other condition rejects the whole
				// criteria, children included.
				ArrayList allowedConditions = new ArrayList();
				allowedConditions.add("=");
				allowedConditions.add("is");
				allowedConditions.add("between");

				String criCondition = criteria.optString("condition");

				if (!allowedConditions.contains(criCondition)) {
					return false;
				}

				JSONArray searchCri = new JSONArray();

				JSONObject childcri1 = new JSONObject()
						.put("field", "is_enabled")
						.put("value",true)
						.put("condition", "=")
						.put("logical_operator", "AND");

				JSONObject childcri2 = new JSONObject()
						.put("field", "group_name")
						.put("value",criGroup)
						.put("condition", "=")
						.put("logical_operator", "AND");

				JSONObject childcri3 = new JSONObject()
						.put("field", "field_name")
						.put("value",criField)
						.put("condition", "=")
						.put("logical_operator", "AND");

				searchCri.put(childcri1);
				searchCri.put(childcri2);
				searchCri.put(childcri3);

				// The field has to be an enabled field of the product type for the given group and
				// name.
				JSONArray fields = getFields(productTypeId, true, searchCri);

				if (fields.length() == 0) {
					return false;
				}

				JSONArray children = criteria.optJSONArray("children");

				if (children != null && criteria.has("children") && children.length() > 0) {
					for (int i = 0, childCount = children.length(); i < childCount; i++) {
						JSONObject childCriteria = children.optJSONObject(i);
						// Children are checked recursively, and the first invalid child rejects
						// the parent.
						Boolean isValidchild = isValidCriteria(childCriteria, productTypeId);
						if(!isValidchild){
							return false;
						}
					}
				}
			} catch (Exception e) {
				isValidCriteria = false;
				LOGGER.log(Level.SEVERE, "Exception while checking the booking criteria: ", e);
			}
		}
		 return isValidCriteria;
	}

	/**
	 * Unlike isValidCriteria, this keeps what it can. A bad condition is turned into "=", and the
	 * enabled flag of the field is not checked.
	 */
	public JSONObject getValidCriteria(JSONObject criteria,Long productTypeId){
		JSONObject validCri = null;
		if(criteria != null) {
			String criFieldName = criteria.optString("field");
			String[] fieldstr = criFieldName.split("\\.");
			String criGroup = null, criField = null;

			if (fieldstr.length == 1) {
				criField = fieldstr[0];
			} else {
				criGroup = fieldstr[0];
				criField = fieldstr[1];
			}
			String criCondition = criteria.optString("condition");

			ArrayList allowedConditions = new ArrayList();
			allowedConditions.add("=");
			allowedConditions.add("is");
			allowedConditions.add("between");

			// The criteria passed in is changed in place.
			if (!allowedConditions.contains(criCondition)) {
				criteria.put("condition", "=");
			}

			JSONArray searchCri = new JSONArray();

			JSONObject childcri1 = new JSONObject()
					.put("field", "group_name")
					.put("value", criGroup)
					.put("condition", "=")
					.put("logical_operator", "AND");

			JSONObject childcri2 = new JSONObject()
					.put("field", "field_name")
					.put("value", criField)
					.put("condition", "=")
					.put("logical_operator", "AND");

			searchCri.put(childcri1);
			searchCri.put(childcri2);

			JSONArray allowedFields = getFields(productTypeId, true, searchCri);

			if (allowedFields.length() > 0) {
				validCri = criteria;
			}
			
			// An invalid parent is replaced by its first valid child
			JSONArray validChildren = new JSONArray();
			JSONArray children = criteria.optJSONArray("children");
			if (children != null && children.length() > 0) {
				for (int i = 0, childCount = children.length(); i < childCount; i++) {
					JSONObject childcriteria = children.optJSONObject(i);
					JSONObject child = getValidCriteria(childcriteria, productTypeId);
					if (child != null) {
						if(validCri == null){
							validCri = child;
						}
						else{
							validChildren.put(child);
						}
					}
				}
			}
			// Valid children replace the original children. If none are valid, the original
			// children array is left in place.
			if(validCri != null && validChildren.length() > 0){
				validCri.put("children",validChildren);
			}
		}
        return  validCri;
	}

	 public void updateTotalCount(Long itemId) throws Exception {
		
		// The first call counts all booked assets of the item. The second call counts only those
		// whose is_loaned is true.
		APIResult result = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null,"/booking_items/"+itemId+"/booked_assets/_total_count", EntityOperation.GET, null, null, "_total_count",null,true,true,false,true,null, false).result;
		JSONObject assets=result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count");

		int totalcount=assets.optInt("booked_assets");

		JSONObject child = new JSONObject()					
		.put("field", "is_loaned")
		.put("condition", "=")
		.put("value", "true")
		.put("logical_operator", "AND");

		JSONObject new_list_info = new JSONObject();
		new_list_info.put("search_criteria",child);

		JSONObject inputdataJSON = new JSONObject().put("list_info",new_list_info);

		APIResult loanResult = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null,"/booking_items/"+itemId+"/booked_assets/_total_count", EntityOperation.GET, inputdataJSON, null, "_total_count",null,true,true,true,true,null, false).result;
		
		JSONObject loanedAssets=loanResult.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count");

		int loanedCount=loanedAssets.optInt("booked_assets");

		JSONObject inputData = new JSONObject().put("total_count",totalcount).put("loaned_count",loanedCount);

		// The loan details of the current request are passed to the item update, but only when
		// they are present.
		JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");

		HashMap loan_data = null;

		if(loanDetails != null){
			loan_data = new HashMap();			
			loan_data.put("loan_details",loanDetails);
		}
		
		APIRequest req=SDPAPIUtil.invokeUpdateAPI("booking_item",itemId,null,inputData,MDHThreadLocal.getUserId(),true,true,true,true,loan_data,false,false);

		// A failed update is only logged, and the caller is not told.
		if(!SDPAPIUtil.isAPICallSuccessfull(req)) {
			LOGGER.log(Level.INFO, "Exception while updating the total count of the booking item : " + itemId);
		}

	}

}
