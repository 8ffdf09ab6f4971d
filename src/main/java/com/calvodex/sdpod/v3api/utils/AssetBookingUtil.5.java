package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns booking criteria into readable text and sends booking notification mails that contain an
 * HTML table of the booked items.
 */
public class AssetBookingUtil {

	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

	/**
	 * Builds a "label is value" line for one criterion and its children. Returns "-" when cri is
	 * null.
	 */
	public String convertCriteriaToString(Long productTypeId, JSONObject cri) {

		String criteriaString = "-";
		if(cri != null && cri.optString("field") != null) {

			String fieldStr = cri.optString("field");
			Field field = getFieldDetailsForCriteria(productTypeId, fieldStr);
			String fieldName = cri.optString("display_value");

			// A field found for the product type wins over both display_value and display_name as
			// the label.
			if(field != null) {
				fieldName = SDPAPIUtil.getI18NString(field.getDisplayValue());
			} else if(cri.optString("display_name")!=null)
				fieldName = cri.optString("display_name");

			String condition = " is ";

			// The "value" entry comes first and every entry of "values" is appended with no
			// separator. For example, value "" with values ["a","b"] gives "ab".
			StringBuilder value = new StringBuilder(cri.optString("value"));
			JSONArray values = cri.optJSONArray("values");

			if(values != null){
				if(values.length() > 0){
					for(int i=0,len=values.length();i< len;i++){
						value.append(values.optString(i));
					}
				}
			}

			criteriaString = fieldName + condition + value;

			// Child criteria are appended recursively, one per line
			if(cri.has("children")){
				JSONArray children = cri.optJSONArray("children");

				StringBuilder criteriaStringBuilder = new StringBuilder(criteriaString);
				for(int i=0, childCount=children.length(); i< childCount;i++){
					JSONObject childCri = children.optJSONObject(i);
					String childString = convertCriteriaToString(productTypeId, childCri);
					criteriaStringBuilder.append("\n").append(childString);
				}
				criteriaString = criteriaStringBuilder.toString();
			}
		}
		return criteriaString;
	}

	/**
	 * Builds the subject and body for the named notification from the configured template fields
	 * and the booking's data, then queues the mail to the booking user.
	 */
	public void sendBookingNotification(String notificationname, EntityBeanObject newBean) throws Exception
	{
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","NOTIFICATIONTEMPLATEFIELDID"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","FIELDNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","ISSELECTED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","ISENABLED"));
		// The ascending ORDER_BY sort fixes the left-to-right order of columns in the emailed
		// table.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
		Criteria assetNotificationCriteria=new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notificationname,0);
		// Only selected template fields become columns.
		assetNotificationCriteria=assetNotificationCriteria.and(new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"),Boolean.valueOf(true),0));
		sql.setCriteria(assetNotificationCriteria);
		DataObject assetNotificationDO=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields= new ArrayList<String>();
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
		String table = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
		String populateData = ""; //No Through I18n
		String headerData = ""; //No Through I18n
		if(assetNotificationDO.containsTable("NotificationContent")){
			// Only the first content row's ISENABLED flag is read. When it is false, nothing is
			// built or sent.
			Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled) {


				if(assetNotificationDO.containsTable("NotificationTemplateFields")){
					Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
					while(itr.hasNext()){
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						String displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						// The field list and the header cells are built in the same pass, so
						// column positions match the cells that populateBookingItemData writes for
						// each booking item.
						fields.add(field);
						headerData = new StringBuilder(headerData).append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name")).toString();
					}
					// The header is wrapped in thead only when template fields exist. Otherwise
					// the header placeholder becomes empty.
					headerData = "<thead>" + new StringBuilder(headerData).append("</thead>");
				}

				String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationname,"CONTENT");
				String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationname,"SUBJECT");
				String toAddress = "";
				String ccAddress = "";

				Long userId = null;
				String user = null;
				String from = null;
				String to = null;
				Long bookingId = null;

				JSONArray bookingList = new JSONArray();
				JSONArray bookedAssetList = new JSONArray();

				AssetBookingBean bookingbean = null;

				// For a whole booking, every item becomes a row. For a booking item, only that
				// item does. For a booked asset, its parent item is loaded by id and becomes the
				// single row.
				if(newBean instanceof AssetBookingBean) {
					bookingbean = (AssetBookingBean) newBean;
					bookingId = bookingbean.getId();
					JSONArray bookingItem = bookingbean.getBookingItems();
					int bookingItemCount = bookingItem.length();
					for(int i=0; i<bookingItemCount; i++) {
						BookingItemBean bookedAsset = (BookingItemBean) bookingItem.optJSONObject(i);
						bookingList.put(bookedAsset);
					}
				} else if(newBean instanceof BookingItemBean) {
					BookingItemBean itemBean = (BookingItemBean) newBean;
					bookingId = itemBean.getBookingID();
					bookingList.put(itemBean);
					bookedAssetList = itemBean.getAssets();
				} else if(newBean instanceof BookedAssetBean) {
					BookedAssetBean assetbean = (BookedAssetBean) newBean;
					bookingId = assetbean.getAssetBookingId();
					Long itemId = assetbean.getBookingItemId();
					BookingItemBean itemBean = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", itemId, EntityOperation.GET, null, null, true, null);
					bookingList.put(itemBean);
				}

				// The booking is loaded when an item or asset was passed in, because the user and
				// the start and end times are read only from the booking.
				if(bookingbean == null && bookingId != null) {
					bookingbean = (AssetBookingBean) SDPAPIUtil.getJSONObjectForEntity("asset_booking", bookingId, EntityOperation.GET, null, null, true, null);
				}

				userId = bookingbean.getUserID();
				user = bookingbean.getUserName();
				from = bookingbean.getStartTimeDisplay();
				to = bookingbean.getEndTimeDisplay();

				// Rows are filled only for these four notification names. Any other name gets a
				// table with an empty body.
				if(notificationname.equals("New_Booking_Notification") || 
						notificationname.equals("Reschedule_Booking_Notification") || 
						notificationname.equals("Cancel_Booking_Notification") || 
						notificationname.equals("Notify_Ready_For_Pickup_Asset")) {

					int bookingCount=bookingList.length();
					for(int i=0; i<bookingCount; i++) {
						BookingItemBean criBean = (BookingItemBean) bookingList.optJSONObject(i);
						populateData = populateBookingItemData(fields, populateData, criBean);
					} 
				}

				// The header and rows go into the table before the table goes into the message.
				// The subject never receives the table.
				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");	
				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");	

				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, bookingId, "BookingId");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Booked Assets");

				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, bookingId, "BookingId");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");

				JSONObject userJSON = null;

				// A failed user lookup is only logged. The address stays empty and the else branch
				// below skips sending.
				try {
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
					toAddress = userJSON.optString("email_id");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while trying to get user details for :"+userId);
				}

				if(toAddress != null && !"".equals(toAddress)){ //No I18N

					if(userJSON != null) {
						String firstName = "-";
						String lastName = "-";
						String middleName = "-";

						// Names are HTML-encoded because they are placed into the HTML mail body
						// and the subject.
						firstName = IAMEncoder.encodeHTML(userJSON.optString("first_name"));
						middleName = IAMEncoder.encodeHTML(userJSON.optString("middle_name"));
						lastName = IAMEncoder.encodeHTML(userJSON.optString("last_name"));

						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");


						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
					}

					try {
						// The notification is sent asynchronously by the task engine
						JSONObject notificationObject = new JSONObject();
						notificationObject.put("notification_name", notificationname);
						notificationObject.put("booking_id", bookingId);
						notificationObject.put("to", toAddress);
						notificationObject.put("cc", ccAddress);
						notificationObject.put("subject", subToUser);
						notificationObject.put("message", mesgToUser);
						notificationObject.put("booking_items", (Collection) null);
						notificationObject.put("booking_technicians", (Collection) null);
						notificationObject.put("send_dynamic_notification", false);
						notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

						ResourcesUtil resUtil = ResourcesUtil.getInstance();

						// The mail is queued on the task engine with this payload rather than sent
						// here. Failures while queuing are logged, not thrown.
						resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetBookingNotificationTemplate"),10L,null,null,-1,notificationObject,"AssetNotification"); //No I18N

					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while trying to send notification for booking"+notificationname, e);
					}
				} else {
					LOGGER.log(Level.SEVERE, "Exception while trying to send notification for booking as toAddress is null");
				}
			}
		}
	}


	/**
	 * Appends one tr row for criBean to template and returns the new string. The row has one td
	 * per entry in fields, in the same order. Field names other than criteria, product_type and
	 * count show "-". For example, fields [product_type, count] give two cells, the type name and
	 * the count.
	 */
	public String populateBookingItemData(ArrayList<String> fields, String template, BookingItemBean criBean) throws Exception{
		StringBuilder newRow = new StringBuilder("<tr>"); //No I18N
		String table = "<td style=\"vertical-align: center;text-align:left;width:15%\">$field_name<br></td>";  //No I18N
		String productType = IAMEncoder.encodeHTML(criBean.getProductType().getName());
		// Product type and criteria are HTML-encoded because they are placed into the mail's HTML.
		String criteria = IAMEncoder.encodeHTML(convertCriteriaToString(criBean.getProductType().getId(), criBean.getCriteria()));
		int count = criBean.getCount();
		for (String field : fields) {
			Object value = "-"; //No I18N
			if(field.equalsIgnoreCase("criteria") && criteria!=null){ //No I18N
				value = criteria ;
			}else if(field.equalsIgnoreCase("product_type") && productType!=null){
				value = productType;
			}else if(field.equalsIgnoreCase("count")){
				value = count;
			}
			// An empty value is shown as "-" so that no cell is left blank.
			if(value.equals(null) || value.equals("")){ //No I18N
				value = "-"; //No I18N
			}
			newRow = newRow.append(StringUtil.getInstance().replaceNotificationVariable(table,value,"field_name"));
		}
		newRow = newRow.append("</tr>");
		template = new StringBuilder(template).append(newRow).toString();
		return template;
	}

}
