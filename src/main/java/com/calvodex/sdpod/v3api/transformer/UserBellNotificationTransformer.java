/*
 * Enriches each user bell notification entity before the API returns it. From the entity's module
 * it finds the owning helpdesk and adds a helpdesk object with the current user's ownership, name,
 * status and id. It also adds a client_time object, whose date reads as a localized today or
 * yesterday where that applies, and a display message built by TechnicianSpaceUtil. The static
 * date helper can also be called on its own with any value whose toString parses as a long.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class UserBellNotificationTransformer  extends EntityTransformer
{

	public UserBellNotificationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// optLong gives 0 when module_id is absent, and the helpdesk lookup below then runs with
		// that 0.
		Long moduleId = entityJSON.optLong("module_id");
		String notifyType = entityJSON.getString("type");
		String senderName = "-";
		// owner may be missing, JSON null or the string "null". In each of these cases the sender
		// stays "-" in the display message.
		if(entityJSON.has("owner") && entityJSON.get("owner") != null && !"null".equals(entityJSON.get("owner").toString())){
			senderName = entityJSON.getJSONObject("owner").getString("name");
		}
		Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleId);
		Boolean isHelpdeskOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskId,userId);
		
		JSONObject data = TechnicianSpaceUtil.getInstance().getDisplayMessage(senderName,moduleId,notifyType,userId);
		String display_message = data.getString("display_message");
		
		// time must be an object holding a long value; otherwise getJSONObject or getLong throws.
		JSONObject timeobj = UserBellNotificationTransformer.getClientDateTimeObjForUserNotification(entityJSON.getJSONObject("time").getLong("value"));
		JSONObject clientTime = new JSONObject();
		clientTime.put("date", timeobj.getString("date"));
		clientTime.put("time", timeobj.getString("time"));
		
		JSONObject helpdesk = new JSONObject();
		helpdesk.put("is_owner", isHelpdeskOwner);
		helpdesk.put("name", MDHSettings.getInstance().getHelpdeskName(helpdeskId));
		helpdesk.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
		helpdesk.put("id", helpdeskId);
		
		entityJSON.put("helpdesk", helpdesk);
		entityJSON.put("client_time", clientTime);
		
		DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
		Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes",new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"),notifyType,Criteria.EQUAL));
		// In an MDH setup, notifications not flagged as common get the helpdesk name appended,
		// e.g. "message" with helpdesk "IT" becomes "message - IT".
		if (MDHSettings.getInstance().isMDHSetup() && !notifAtrrRow.getBoolean("ISCOMMONNOTIFICATION")) {
			display_message = display_message + " - " + MDHSettings.getInstance().getHelpdeskName(helpdeskId);
		}
		
		entityJSON.put("display_message", display_message);

		if("account-locked".equals(notifyType)){
			entityJSON.put("is_account_locked", data.getBoolean("is_account_locked"));
		}
		
		// A module_id returned with the display data replaces the entity's own and is stored as a
		// string.
		if (data.has("module_id")) {
			entityJSON.put("module_id", data.get("module_id").toString());
		}
		
		
	}
	


	public static JSONObject getClientDateTimeObjForUserNotification(Object value) throws Exception{
		JSONObject jsonObject = new JSONObject();
		Long date = new Long(value.toString());
		// determine_From_To_Times returns the range bounds under date1 and date2, and both ends
		// count as inside in the checks below.
		Hashtable today = DateTime.determine_From_To_Times("today");
		long todayfromdate = ((Long)today.get("date1")).longValue();
		long todaytodate = ((Long)today.get("date2")).longValue();		
		Hashtable yesterday = DateTime.determine_From_To_Times("yesterday");
		long yesterdayfromdate = ((Long)yesterday.get("date1")).longValue();
		long yesterdaytodate = ((Long)yesterday.get("date2")).longValue();
		String formatedDate;
		// Today is tested first. A timestamp in today's range gets the localized "today" label,
		// one in yesterday's range gets "yesterday", and anything else gets the client-formatted
		// date. The time part is always client-formatted, whatever the label.
		if(todayfromdate <= date && date <=todaytodate)
		{
			formatedDate = CustomFilterUtil.getInstance().getI18NValueForPlaceHolders("today");
		}
		else if(yesterdayfromdate <= date && date <=yesterdaytodate)
		{
			formatedDate = CustomFilterUtil.getInstance().getI18NValueForPlaceHolders("yesterday");
		}
		else	
			formatedDate = SDPAPIUtil.getClientDate(date);
		jsonObject.put("date", formatedDate);	
		jsonObject.put("time", SDPAPIUtil.getClientTime(new Long(value.toString())));
		return jsonObject;
	}
	
}
