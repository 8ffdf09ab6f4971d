package com.calvodex.sdpod.v3api.utils;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    public EntityMessages markAsReadyForPickUp(APIRequest apiRequest) {
		// Bulk requests carry ids in the input data. Otherwise the single entity id of the request
		// is used.
		Long entityIds[] = apiRequest.inputData.getEntityIDs();
		if(entityIds == null){
			entityIds = new Long[1];
			entityIds[0] = apiRequest.entityId;
		}
		EntityMessages em = new EntityMessages();
		try {
			// Any exception stops the loop for the remaining ids. Ids already handled keep their
			// new status, and the whole call reports one failure message.
			for (Long id : entityIds) {
				BookingItemBean bookingItem = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity(apiRequest.entity.getName(), id, EntityOperation.GET, null, null, false, null);
				if (bookingItem == null){
					throw new SDPAPIException(4001, "id");
				}else{
					String status = bookingItem.getStatusName();
					// An item that is Canceled, already Ready For Pickup or Loaned is rejected
					// with the same error as a missing id.
					if(status !=null && ("Canceled".equals(status) || "Ready For Pickup".equals(status) || "Loaned".equals(status)))
					{
						throw new SDPAPIException(4001, "id");
					}
				}
				// The first loaned asset stops the status change. sendNotification is set before
				// that check, so the pickup notification still goes out whenever the item has at
				// least one asset.
				boolean changestatus = true;
				boolean sendNotification = false;
				JSONArray assets = bookingItem.getAssets();
				int assetLength = assets.length();
				for (int j=0; j<assetLength; j++) {
					BookedAssetBean asset = (BookedAssetBean) assets.optJSONObject(j);
					sendNotification = true;
					if(asset.isLoaned()){
						changestatus = false;
						break;
					}
				}
				if(sendNotification){
					sendBookingNotification("Notify_Ready_For_Pickup_Asset", bookingItem);
				}
				if(changestatus){
					// Set on the current request so handlers reached during the status update can
					// see the operation.
					apiRequest.setTransientValue("booking_operation", "Ready For Pickup");
					changeStatus(apiRequest.entity.getName(), id, "Ready For Pickup");
				}				
			}
			em.addLocalizedSuccessMessage("booking.ready.success");
		} catch (Exception e) {
			em.addLocalizedMesasge(MessageType.FAILED, "booking.ready.failure");
			LOGGER.log(Level.SEVERE, "Exception while marking the booking item status as ready for pickup : ", e);
		}
		return em;
	}

    private void changeStatus(String entityname, Long id, String statusname){
		try {
			JSONObject statusJSON = new JSONObject()
					.put("status", new JSONObject().put("internal_name", statusname));
			HashMap transient_values = new HashMap();
			if(statusname != null){
				transient_values.put("booking_operation", statusname);
				// COMMENTS and canceled_booking_item are read from the request bound to the
				// current API context, not from a parameter. Callers must set them there
				// beforehand.
				String comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
				transient_values.put("canceled_booking_item", APIContext.getAPIRequest().getTransientValue("canceled_booking_item"));
				transient_values.put("COMMENTS", comments);
			}
			// Failures are only logged and exceptions are swallowed, so callers never learn
			// whether the status changed.
			APIRequest req = SDPAPIUtil.invokeUpdateAPI(entityname, id, null, statusJSON, null, true, true, true, true, transient_values, false, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(req)){
				LOGGER.log(Level.INFO, "Exception while changing status of the booking item : "+ id);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while change the status of booking item: ",e);
		}
	}

    public void checkAndUpdateBookingItemStatus(BookingItemBean bean) throws Exception {
		boolean updateStatus = false;
		JSONArray assets = bean.getAssets();
		bean.getBookingID();
		AssetBookingBean bookingBean = bean.getBooking();
		ArrayList<Boolean> statusList= new ArrayList<Boolean>();
	    for(int i=0;i<assets.length();i++){
	    	JSONObject asset=assets.optJSONObject(i);
	    	if(asset!=null){
	    		Boolean status = asset.optBoolean("is_loaned");
		    	if(!statusList.contains(status)){
		    			statusList.add(status);
					}
				}
			}
		// Derives the item status from its assets' is_loaned flags. All loaned gives Loaned, a mix
		// gives Partially Loaned, and none loaned leaves the status untouched.
		String oldStatus = bean.getInternalStatusName();
		String newStatus = oldStatus;
		if(statusList.size() == 1){
			Boolean status = statusList.get(0);
			if(status){
				newStatus = "Loaned";
			}
			else{
				newStatus = null;
			}
		}
		else{
			newStatus = "Partially Loaned";
		}
		// This check comes after the flag check and overrides it. With no assets, statusList is
		// empty and the else branch set Partially Loaned, which becomes Canceled here.
		if(assets.length()==0){
			newStatus = "Canceled";
		}
		if(newStatus != null && !newStatus.equalsIgnoreCase(oldStatus)){
			updateStatus = true;
		}
		if(updateStatus){
			changeStatus("booking_item", bean.getId(), newStatus);
		}

		// The booking status is recomputed after every item check, so it follows the item change
		// made just above.
		getInstance().checkAndUpdateBookingStatus(bookingBean);
	}

    public void checkAndUpdateBookingStatus(AssetBookingBean bean) throws Exception {
		JSONArray criteria = bean.getBookingItems();
		String bookingStatusName = null;
		ArrayList<String> statusList = new ArrayList<String>();
		int criteriaCount = criteria.length();
		for (int i=0; i<criteriaCount; i++) {
			BookingItemBean cri = (BookingItemBean) criteria.optJSONObject(i);
			if(cri != null) {
				String status = cri.getInternalStatusName();
				// A booking item with no internal status counts as Open, so it takes part in the
				// aggregation.
				if(status == null){
					status = "Open";
				}
				if(status != null && !statusList.contains(status)){
					statusList.add(status);
				}
			}
		}
		if (statusList.size() == 1) {
			bookingStatusName = statusList.get(0);
		} else if (statusList.size() == 2 && statusList.contains("Canceled")) {
			statusList.remove("Canceled");
			bookingStatusName = statusList.get(0);
		} else if(statusList.size() == 0){
			bookingStatusName = "Canceled";
		} else {
			// In the mixed case, Canceled items are ignored. Any Loaned item makes the booking
			// Partially Loaned, otherwise any Open item makes it Open. Failing both, the last
			// remaining status in first-seen order is used. Example: {Canceled, Loaned, Open}
			// gives Partially Loaned.
			statusList.remove("Canceled");
			boolean isPartiallyLoaned = false;
			boolean isOpenCriteria = false;
			for(String s:statusList){
				bookingStatusName = s;
				if("Loaned".equals(bookingStatusName)) {
					isPartiallyLoaned = true;
				}
				else if("Open".equals(bookingStatusName)) {
					isOpenCriteria = true;
				}
			}
			if(isPartiallyLoaned){
				bookingStatusName = "Partially Loaned";
			}
			else if(isOpenCriteria){
				bookingStatusName = "Open";
			}
		}
		if (bookingStatusName != null && !bookingStatusName.equals(bean.getInternalStatusName())) {
			changeStatus("asset_booking", bean.getId(), bookingStatusName);
		}
    }

    public String getEntityNameForProductType(Long id){
		String entity = "asset";
		try {
			// Only in IT helpdesk mode can Workstation or Server types map to workstation. Any
			// lookup failure falls back to asset.
			if(MDHSettings.getInstance().isITHelpdesk()){
				Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
				if(wsID.equals(id) || serverId.equals(id))
					entity ="workstation";
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting entity name for the producttype: ", e);
		}
		return entity;
	}

    private JSONArray getBookingDefaultFields(String entity){
		JSONArray fieldsArray = new JSONArray();
		// The product name is always a default field. Workstation adds three more, so an entity
		// has either 1 or 4 defaults.
		fieldsArray.put(new JSONObject().put("group_name","product").put("field_name",new JSONArray().put("name")));
		if("workstation".equals(entity)){
			fieldsArray.put(new JSONObject().put("group_name","processors").put("field_name",new JSONArray().put("manufacturer")));
			fieldsArray.put(new JSONObject().put("group_name","operating_system").put("field_name",new JSONArray().put("os")));
			fieldsArray.put(new JSONObject().put("group_name","memory").put("field_name",new JSONArray().put("physical_memory")));
		}
		return fieldsArray;
	}

    private ArrayList getAllUDFPickLists(String fieldname) throws Exception{
		String entity ="asset";
		// Only the holder field named exactly fieldname is scanned. The result holds the ids of
		// its Pick List UDFs.
		if("workstation_udf_fields".equals(fieldname)){
			entity = "workstation";
		}
		ArrayList udf_fields=new ArrayList();
		List<Field> entityFields = EntityFields.getUDFHolderFields(Entity.getByName(entity));
		for (Field temp : entityFields) {
			if(temp.getName().equals(fieldname)){
				Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(temp);
				if (udfFields == null || udfFields.size() == 0) {
					continue;
				}
				Iterator<Entry<String, Field>> iterator = udfFields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Field> entry = (Map.Entry<String, Field>) iterator.next();
					DynamicField field = (DynamicField) entry.getValue();
					if(field.getDisplayType().equals("Pick List")){
						udf_fields.add(field.getId());
					}
				}

			}
		}
		return udf_fields;
	}

    public JSONArray getFields(Long id, Boolean includeDefaultFields) {
		return getFields(id, includeDefaultFields, null);
	}

    private JSONArray getFields(Long id, Boolean includeDefaultFields, JSONArray otherCri) {
		JSONArray allFields = new JSONArray();
		JSONObject listInfo = new JSONObject();
		listInfo.put("get_total_count", true);
		listInfo.put("row_count", 100);
		JSONObject searchCri = new JSONObject().put("field","product_type.id").put("condition", "=").put("value", id);
		JSONArray children = new JSONArray();
		// When includeDefaultFields is false, only rows whose udf_field is null are returned. When
		// true, no such filter is added and every booking field of the product type comes back.
		if(!includeDefaultFields){
			JSONObject childCri = new JSONObject().put("field","udf_field").put("value", (String) null).put("condition", "is").put("logical_operator", "AND");
			children.put(childCri);
		}
		if(otherCri!=null && otherCri.length()>0){
			int otherCriCount = otherCri.length();
			for(int i=0; i<otherCriCount; i++){
				children.put(otherCri.optJSONObject(i));
			}
		}
		if(children.length()>0){
			searchCri.put("children", children);
		}
		try {
			int start_index = 0;
			int totalCount = 0;	
			// Pages of 100 rows. Example: total_count 250 fetches start_index 0, 100 and 200, then
			// has_more_rows ends the loop.
			while(start_index<=totalCount){
				listInfo.put("start_index", start_index);
				listInfo.put("search_criteria", searchCri);
				APIRequest assets = SDPAPIUtil.invokeListAPICall("booking_field", listInfo, null, null, true, false);
				JSONObject resultJSON = assets.result.getResultJSON(EntityOperation.GET);
				JSONArray fields = resultJSON.optJSONArray(assets.entity.getPluralName());
				if(fields == null){
					break;
				}
				int fieldLength = fields.length();
				for (int i=0;i<fieldLength;i++){
					JSONObject fieldJSON = fields.optJSONObject(i);
					allFields.put(fieldJSON);
				}
				JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
				boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
				totalCount = resultListJSON.optInt("total_count");
				if(has_more_rows){
					start_index+=100;
				}
				else{
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting booking field for the producttype "+ id, e);
		}
		return allFields;
	}

    private ArrayList getAllProductTypes(String tablename, Long producttypeId) {
		ArrayList productTypes = new ArrayList();
		JSONObject searchCri = new JSONObject().put("field","type.name").put("value", "Asset").put("condition", "=");
		JSONArray children = new JSONArray();
		// For workstation tables, only the Workstation and Server product types are listed.
		if("Workstation_Fields".equals(tablename)){
			JSONObject childCri = new JSONObject().put("field","internal_name").put("values", new JSONArray().put("Workstation").put("Server")).put("condition", "=").put("logical_operator", "AND");
			children.put(childCri);
		}
		if(producttypeId != null) {
			JSONObject childCri = new JSONObject().put("field","id").put("value", producttypeId).put("condition", "=").put("logical_operator", "AND");
			children.put(childCri);
		}
		if(children.length()>0){
			searchCri.put("children", children);
		}
		try {
			JSONObject listInfo = new JSONObject();
			listInfo.put("get_total_count", true);
			listInfo.put("row_count", 100);
			int start_index = 0;
			int totalCount = 0;

			while(start_index<=totalCount){
				listInfo.put("start_index", start_index);
				listInfo.put("search_criteria", searchCri);
				listInfo.put("fields_required", new JSONArray().put("id"));
				APIRequest request = SDPAPIUtil.invokeListAPICall("product_type", listInfo, null, null, true, false);
				JSONObject resultJSON = request.er.getResultJSON(EntityOperation.GET);
				JSONArray producttypeList = resultJSON.optJSONArray(request.entity.getPluralName());
				if(producttypeList == null){
					break;
				}
				int count = producttypeList.length();
				for(int i=0;i<count;i++){
					JSONObject producttype = producttypeList.optJSONObject(i);
					// optLong yields 0 when id is absent, and 0 is still added.
					Long id = producttype.optLong("id");
					productTypes.add(id);
				}
				JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
				boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
				totalCount = resultListJSON.optInt("total_count");
				if(has_more_rows){
					start_index+=100;
				}
				else{
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting booking producttypes: ", e);
		}
		return productTypes;
	}

    /**
     * Removes every booking field of the product type, UDF and default alike. A failed delete call
     * is only logged, but an exception is rethrown.
     */
    public void deleteBookingFields(Long productTypeId) throws Exception{
		ArrayList deleteFields = new ArrayList();
		JSONArray fields = getFields(productTypeId, true);
		int fieldCount = fields.length();
		for(int j=0; j<fieldCount; j++){
			BookingFieldBean field = (BookingFieldBean) fields.optJSONObject(j);
			deleteFields.add(field.getId());
		}
		if(deleteFields.size() > 0){
			Long deleteIds[] = new Long[deleteFields.size()];
			int deleteFieldCount = deleteFields.size();
			for(int i=0;i<deleteFieldCount;i++){
				deleteIds[i] = (Long) deleteFields.get(i);
			}
			try {
				APIRequest req = SDPAPIUtil.invokeBulkDelete("booking_field", deleteIds, null, MDHThreadLocal.getUserId(), true, true, true, null, false);
				if(SDPAPIUtil.isAPICallSuccessfull(req)){
					req.result.getResultJSON(EntityOperation.DELETE);
					LOGGER.log(Level.INFO, "Old Fields Deleted : {0}", deleteIds);
				}
				else{
					LOGGER.log(Level.INFO, "Exception while deleting booking fields"+deleteFields);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while deleting booking fields: ",e);
				throw e;
			}
		}
	}

    public void addBookingFields(Long productTypeId) throws Exception {
		String tablename = "Resource_Fields";
		try {
			// A failed IT helpdesk lookup is logged and the Resource_Fields table is used.
			if(MDHSettings.getInstance().isITHelpdesk()){
				Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
				if(wsID.equals(productTypeId) || serverId.equals(productTypeId)){
					tablename = "Workstation_Fields";
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding booking fields: ",e);
		}
		addBookingFields(tablename, productTypeId);	
	}

    public void addBookingFields(String tablename, Long productTypeId) throws Exception{
		ArrayList producttypes = new ArrayList();
		// A null product type means syncing every asset product type that matches the table.
		if(productTypeId != null){
			producttypes.add(productTypeId);
		}
		else{
			producttypes = getAllProductTypes(tablename, productTypeId);
		}
		String groupHolder = "udf_fields";
		if("Workstation_Fields".equals(tablename)){
			groupHolder = "workstation_udf_fields";
		}
		ArrayList picklists = getAllUDFPickLists(groupHolder);
		if(producttypes.size()>0){
			for(Object producttype : producttypes){
				productTypeId = (Long)producttype;
				ArrayList<Long> deleteFields = new ArrayList();
				ArrayList oldFields = new ArrayList();
				ArrayList oldDefaultFields = new ArrayList();
				JSONArray fields = getFields(productTypeId, true);
				int fieldCount = fields.length();
				for(int j=0; j<fieldCount; j++){
					BookingFieldBean field = (BookingFieldBean) fields.optJSONObject(j);
					String groupName = field.getGroupName();
					JSONObject udfField = field.optJSONObject("udf_field");
					if(udfField != null){
						Long udfFieldId = udfField.optLong("id");
						oldFields.add(udfFieldId);
						// A UDF booking field in this holder group whose UDF is no longer a pick
						// list is queued for deletion.
						if(groupName.equals(groupHolder) && !picklists.contains(udfFieldId)){
							deleteFields.add(field.getId());
						}
					}
					else{
						oldDefaultFields.add(groupName);
					}
				}
				JSONArray newFields = new JSONArray();
				JSONArray defaultFields = getBookingDefaultFields(getEntityNameForProductType(productTypeId));
				// Missing default groups are looked for only when the counts differ. Matching by
				// group_name skips groups already present.
				if(defaultFields.length() != oldDefaultFields.size()){
					int defaultCount = defaultFields.length();
					for(int j=0 ; j<defaultCount; j++){
						JSONObject defaultField = defaultFields.optJSONObject(j);
						String groupName = defaultField.optString("group_name");
						String fieldName = defaultField.optJSONArray("field_name").optString(0);
						if(!oldDefaultFields.contains(groupName)){
							JSONObject fieldJSON = new JSONObject();
							fieldJSON.put("group_name", groupName);
							fieldJSON.put("field_name", fieldName);
							fieldJSON.put("is_enabled", true);
							fieldJSON.put("product_type", new JSONObject().put("id",productTypeId));
							newFields.put(fieldJSON);
						}
					}
				}
				// New pick-list UDFs are added disabled, while default fields are added enabled.
				if(!oldFields.containsAll(picklists)){
					for(Object picklist : picklists){
						Long fieldId = (Long) picklist;
						if(!oldFields.contains(fieldId)){
							JSONObject fieldJSON = new JSONObject();
							fieldJSON.put("group_name", groupHolder);
							fieldJSON.put("field_name", "udf_pick_"+fieldId);
							fieldJSON.put("udf_field", new JSONObject().put("id", fieldId));
							fieldJSON.put("is_enabled", false);
							fieldJSON.put("product_type", new JSONObject().put("id",productTypeId));
							newFields.put(fieldJSON);
						}
					}
				}
				// Additions run before deletions. A failure in either step is logged and the loop
				// moves on to the next product type.
				if(newFields.length()>0 ){
					try {
						APIRequest req = SDPAPIUtil.invokeBulkAddAPI("booking_field", null, newFields, null, true, true, true, true, null, false, true);
						if(SDPAPIUtil.isAPICallSuccessfull(req)){
							JSONObject response = req.result.getResultJSON(EntityOperation.ADD);
							LOGGER.log(Level.INFO, "New Booking Fields added : {0}", response);
						}
						else{
							LOGGER.log(Level.INFO, "Exception while adding booking field"+ newFields);
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Unable to add new fields : {0}",newFields);
						LOGGER.log(Level.SEVERE, "Exception while adding booking fields: ",e);
					}
				}
				if(deleteFields.size() > 0){
					int deleteCount = deleteFields.size();
					Long deleteIds[] = new Long[deleteCount];
					for(int j=0;j<deleteCount;j++){
						deleteIds[j] = (Long) deleteFields.get(j);
					}
					try {
						APIRequest req = SDPAPIUtil.invokeBulkDelete("booking_field", deleteIds, null, MDHThreadLocal.getUserId(), true, true, true, null, false);
						if(SDPAPIUtil.isAPICallSuccessfull(req)){
							req.result.getResultJSON(EntityOperation.DELETE);
							LOGGER.log(Level.INFO, "Old Fields Deleted : {0}", deleteIds);
						}
						else{
							LOGGER.log(Level.INFO, "Exception while deleting booking fields"+deleteIds);
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Unable to delete the Old Fields : {0}", deleteIds);
						LOGGER.log(Level.SEVERE, "Exception while deleting booking fields: ",e);
					}
				}
			}
		}
	}
    
}
