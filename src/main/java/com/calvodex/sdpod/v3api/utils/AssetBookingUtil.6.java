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
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper for reminding booking technicians to allocate assets to asset bookings.
 */
public class AssetBookingUtil  
{

	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());
		
	/**
	 * Sends one reminder per upcoming booking that still has unallocated assets, addressed to the
	 * booking technicians of the booking's site. Does nothing when no content row matches
	 * notificationName or when it is disabled. Only template fields marked ISSELECTED are read,
	 * sorted by ORDER_BY.
	 */
	public void sendBookingReminderNotification(String notificationName) throws Exception //Sending Notification to Booking Techs for allocate assets to booking.
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent","NotificationTemplate", new String []{"NOTIFICATIONCONTENTID"}, new String []{"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields", new String []{"TEMPLATEID"}, new String []{"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATEBEFORE"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
		Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
		assetNotificationCriteria = assetNotificationCriteria.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(assetNotificationCriteria);
		DataObject assetNotificationDO = DataAccessUtil.getInstance().get(sql);
		if(assetNotificationDO.containsTable("NotificationContent"))
		{	
			Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			Long escalateBefore = (Long)assetNotificationRow.get("ESCALATEBEFORE");
			if(isEnabled)
			{
				long todaysTime = System.currentTimeMillis();
				// Drops the milliseconds, so 1700000000123 becomes 1700000000000.
				todaysTime = todaysTime - todaysTime % 1000;// truncate the millisecond part
				// ESCALATEBEFORE is in hours and the arithmetic is done in long. For example, 24
				// adds 86,400,000 ms.
				long escalateTime = todaysTime + escalateBefore * 60 * 60 * 1000;
				int start_index = 0;
				int totalCount = 0;
				JSONArray bookingIds = new JSONArray();
				JSONArray bookings = new JSONArray();
				JSONObject list_info = new JSONObject();
				list_info.put("get_total_count", true);
				list_info.put("row_count", 100);
				list_info.put("sort_field", "id");
				list_info.put("sort_order", "asc");
				// Selects bookings starting at or before escalateTime whose status is neither
				// Canceled nor Loaned and that have a booked-asset entry with no asset.
				JSONObject search_cri = new JSONObject().put("field", "start_time").put("condition", "lte").put("value", escalateTime).put("logical_operator", "AND");
				JSONArray child_cri=new JSONArray();
				child_cri.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND"));
				child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (Object)null).put("logical_operator", "AND"));
				search_cri.put("children",child_cri);
				// totalCount starts at 0 so the first page is always fetched. The loop stops on an
				// empty page or when has_more_rows is false. The step of 100 matches row_count, so
				// total_count 250 reads pages at 0, 100 and 200.
				while(start_index <= totalCount)
				{
					list_info.put("start_index", start_index);
					list_info.put("search_criteria", search_cri);
					JSONObject resultJSON = this.getBookings(list_info);
					JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");
					if(bookingsJSON != null && bookingsJSON.length()>0)
					{
						int bookingCount = bookingsJSON.length();
						for(int i=0;i<bookingCount;i++)
						{
							JSONObject assetBooking = bookingsJSON.optJSONObject(i);
							Long bookingId = assetBooking.optLong("id");
							bookingIds.put(bookingId);
							bookings.put(assetBooking);
						}
					}
					else
					{
						break;
					}
					JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
					boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
					totalCount = resultListJSON.optInt("total_count");
					if(!has_more_rows)
					{
						break;
					}
					start_index+=100;
				}
				
				JSONObject bookingItemList = new JSONObject();
				JSONArray bookingItemIds = new JSONArray();
				JSONObject bookingAssetList = new JSONObject();
				
				if(bookingIds.length()>0)
				{
					JSONObject criListInfo = new JSONObject();
					criListInfo.put("get_total_count", true);
					criListInfo.put("row_count", 100);
					criListInfo.put("sort_field", "id");
					criListInfo.put("sort_order", "asc");
					// Selects unloaned booking items of the collected bookings that still have a
					// booked-asset entry with no asset.
					JSONObject res_search_cri = new JSONObject().put("field", "booked_assets.is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
					JSONArray res_child_cri=new JSONArray();
					res_child_cri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values", bookingIds).put("logical_operator", "AND"));
					res_child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (Object)null).put("logical_operator", "AND"));
					res_search_cri.put("children",res_child_cri);
					start_index = 0;
					totalCount = 0;
					while(start_index<=totalCount)
					{
						criListInfo.put("start_index", start_index);
						criListInfo.put("search_criteria", res_search_cri);
						JSONObject resultJSON = this.getBookingItems(criListInfo);
						if(resultJSON == null)
						{
							break;
						}
						JSONArray bookingItemArray = resultJSON.optJSONArray("booking_items");
						int bookingItemCount = bookingItemArray.length();
						for(int i=0;i<bookingItemCount;i++)
						{
							// Relies on the list API putting BookingItemBean instances in the
							// array. Any other JSONObject makes this cast fail.
							BookingItemBean bookingItem = (BookingItemBean)bookingItemArray.optJSONObject(i);
							Long itemId = bookingItem.optLong("id");
							String itemIdStr = bookingItem.optString("id");
							if(itemId!= null)
							{
								bookingItemIds.put(itemId);
								String bookingId = bookingItem.optJSONObject("booking").optString("id");
								JSONArray criArray = new JSONArray();
								// Groups items under the booking id string, the same key that
								// optString("id") produces when each booking is looked up later.
								if(bookingItemList.has(bookingId))
								{
									criArray = bookingItemList.optJSONArray(bookingId);
								}
								criArray.put(bookingItem);
								bookingItemList.put(bookingId, criArray);
								// Seeds a zero count for every item id. The booked-asset loop
								// below adds one per unallocated booked asset, keyed by the item
								// id string.
								bookingAssetList.put(itemIdStr, 0);
							}
						}
						
						JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
						boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
						totalCount = resultListJSON.optInt("total_count");
						if(!has_more_rows)
						{
							break;
						}
						start_index+=100;
					}
					
					JSONObject assetListInfo = new JSONObject();
					assetListInfo.put("get_total_count", true);
					assetListInfo.put("row_count", 100);
					assetListInfo.put("sort_field", "id");
					assetListInfo.put("sort_order", "asc");
					JSONObject assetSearchCri = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
					JSONArray assetChildCri=new JSONArray();
					assetChildCri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values", bookingIds).put("logical_operator", "AND"));
					assetChildCri.put(new JSONObject().put("field", "asset").put("condition", "=").put("value", (Object)null).put("logical_operator", "AND"));
					assetSearchCri.put("children",assetChildCri);
					start_index = 0;
					totalCount = 0;
					while(start_index<=totalCount)
					{
						assetListInfo.put("start_index", start_index);
						assetListInfo.put("search_criteria", assetSearchCri);
						JSONObject resultJSON = this.getBookedAssets(assetListInfo);
						if(resultJSON == null)
						{
							break;
						}
						JSONArray bookedAssetCri = resultJSON.optJSONArray("booked_assets");
						int bookingAssetCount = bookedAssetCri.length();
						for(int i=0;i<bookingAssetCount;i++)
						{
							BookedAssetBean bookingItem = (BookedAssetBean)bookedAssetCri.optJSONObject(i);
							String itemId = bookingItem.optJSONObject("booking_item").optString("id");
							if(itemId!= null)
							{
								// optInt gives 0 for an absent key, so an item id not seeded above
								// also starts counting from zero.
								int count=bookingAssetList.optInt(itemId);
								count++;
								bookingAssetList.put(itemId, count);
							}
						}
						JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
						boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
						totalCount = resultListJSON.optInt("total_count");
						if(!has_more_rows)
						{
							break;
						}
						start_index+=100;
					}

					HashMap<Long,HashMap<String,Object>> siteUsers = this.getBookingTechMailIds();
					int bookingLength = bookings.length();
					for(int i=0;i<bookingLength;i++)
					{	
						AssetBookingBean bookingJSON = (AssetBookingBean)bookings.optJSONObject(i);
						// The name is HTML-encoded because it goes into the HTML mail body as well
						// as the subject.
						String user = IAMEncoder.encodeHTML(bookingJSON.optJSONObject("booked_by").optString("name"));
						String bookingId = bookingJSON.optString("id");
						Long customId = bookingJSON.getDisplayId();
						String from= bookingJSON.getStartTimeDisplay();
						String to = bookingJSON.getEndTimeDisplay();
						Long siteId = bookingJSON.getSiteID();
						if(siteId == null)
						{
							// -1 is the key that getBookingTechMailIds uses for technicians who
							// are not in any site.
							siteId = -1L;
						}
						ArrayList<String> fields = new ArrayList<String>();
						String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
						String table = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
						String headerData = "";
						// Headers and field names are rebuilt for every booking. The rows are read
						// in ORDER_BY order, so column headers and cell order stay aligned.
						if(assetNotificationDO.containsTable("NotificationTemplateFields"))
						{	
							Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
							while(itr.hasNext())
							{
								Row row = (Row)itr.next();
								String field = (String)row.get("FIELDNAME");
								SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
								String displayName = bnd.getString((String)row.get("DISPLAYNAME"));
								fields.add(field);
								headerData = new StringBuilder(headerData).append(StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name")).toString();
							}
							// Wraps the accumulated header cells as "<thead>...</thead>".
							headerData = "<thead>"+ new StringBuilder(headerData).append("</thead>");
						}
						
						HashMap<String,Object> userDetails = siteUsers.get(siteId);
						String mailTo=(String)userDetails.get("userMail");
						
						// An empty address list means the site has no technician with an email, so
						// this booking gets no reminder.
						if(mailTo==null || "".equals(mailTo)){
							LOGGER.log(Level.SEVERE,"Exception while trying to send notification to booking technician as toAddress is null");
							continue;
						}

						ArrayList techIds = (ArrayList)userDetails.get("id");
						
						JSONArray criArray = bookingItemList.optJSONArray(bookingId);
						String itemdata = "";
						// A reminder is built only when at least one unallocated item was found
						// for this booking.
						if(criArray!= null && criArray.length()>0)
						{
							int criLength = criArray.length();
							for(int j=0;j<criLength;j++)
							{
								BookingItemBean criBean = (BookingItemBean)criArray.optJSONObject(j);
								itemdata = populateBookingItemData(fields,itemdata,criBean);
							}
							// Fills the $table_header and $table placeholders of the assetData
							// template.
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, itemdata, "table");
							String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName,"CONTENT");
							String subToUser= NotificationFactory.getInstance().getNotificationConfigEntry(notificationName,"SUBJECT");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,customId,"BookingId");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,user,"BookedBy");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,from,"From");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,to,"To");
							// Only the message gets the asset table. The subject gets the same
							// four scalar variables.
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,assetData,"Booked Assets");
							
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,customId,"BookingId");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,user,"BookedBy");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,from,"From");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,to,"To");
							try
							{
								JSONObject notificationObject = new JSONObject();
								notificationObject.put("notification_name", notificationName);
								notificationObject.put("booking_id", bookingId);
								notificationObject.put("to", mailTo);
								notificationObject.put("subject", subToUser);
								notificationObject.put("message", mesgToUser);
								// bookingItemIds holds the item ids gathered for every booking in
								// this run, not only this booking's, and the same array is sent
								// with each booking's notification.
								notificationObject.put("booking_items", bookingItemIds);
								notificationObject.put("booking_technicians",techIds);
								notificationObject.put("send_dynamic_notification",true);
								notificationObject.put("custom_id", customId);
								notificationObject.put("PORTALID",MDHThreadLocal.getHelpdesk());	
								ResourcesUtil resUtil = ResourcesUtil.getInstance();
								// Queued asynchronously. A failure to queue is logged, and the
								// loop moves on to the next booking.
								resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetBookingNotificationTemplate"), 10L, null, null, -1, notificationObject,"AssetNotification");
							}catch(Exception e)
							{
								LOGGER.log(Level.SEVERE, "Exception while trying to send notification to booking technician to allocate assets",e);
							}
						}	
					}
				}
			}
		}
	}
	/**
	 * Lists asset_booking records for the given list_info and returns the GET result JSON.
	 */
	public JSONObject getBookings(JSONObject list_info) throws Exception{
		APIRequest assets = SDPAPIUtil.invokeListAPICall("asset_booking", list_info, null, null, true, true);
		return assets.result.getResultJSON(EntityOperation.GET);
	}

	public JSONObject getBookingItems(JSONObject list_info) throws Exception{
		return this.getBookingItems(list_info, null);
	}

	/**
	 * reqPath is passed straight to the list call. The public overload passes null.
	 */
	private JSONObject getBookingItems(JSONObject list_info,String reqPath) throws Exception{
		APIRequest assets = SDPAPIUtil.invokeListAPICall("booking_item", list_info, reqPath, null, true, true);
		return assets.result.getResultJSON(EntityOperation.GET);
	}

	private JSONObject getBookedAssets(JSONObject list_info) throws Exception{
		APIRequest assets = SDPAPIUtil.invokeListAPICall("booked_asset", list_info, null, null, true, true);
		return assets.result.getResultJSON(EntityOperation.GET);
	}
	/**
	 * Maps each site id, with -1 for the no-site group, to "userMail" and "id". "userMail" is a
	 * comma-joined string of distinct non-empty emails. "id" is a list of every matched technician
	 * id, which is not deduplicated. If an exception occurs, it is logged and whatever was built
	 * so far is returned.
	 */
	private HashMap getBookingTechMailIds() //Get booking technician mail id's per site
	{
		HashMap<Long,HashMap<String,Object>> siteUsers = new HashMap<Long,HashMap<String,Object>>();
		try
		{
			String role[] = {"BookingTechnician"};
			Long roleIds[] = RoleUtils.getInstance().getRolesForImpliedRoles(role);
			Map sites = AssetUtil.getInstance().getAllSites();
			ArrayList siteIds = new ArrayList();
			// -1 comes first and stands for technicians matched by the "Resources not in any site"
			// role.
			siteIds.add(-1L);
			for (Object site : sites.keySet()) 
			{
				siteIds.add((Long)site);
			}
			
			for (Object siteId : siteIds) 
			{
				JSONObject list_info = new JSONObject();
				list_info.put("get_total_count", true);
				list_info.put("row_count", 100);
				list_info.put("sort_field", "id");
				list_info.put("sort_order", "asc");
				int start_index = 0;
				int totalCount = 0;
				Long site = (Long)siteId;
				JSONObject search_cri = new JSONObject().put("field", "email_id").put("condition", "!=").put("value", (Object)null);
				HashMap<String,Object> userDetails = new HashMap<String,Object>();
				JSONArray child_cri=new JSONArray();
				JSONObject siteCriteria = new JSONObject();
				if(site == -1L)
				{
					siteCriteria= new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("value", "Resources not in any site").put("logical_operator", "AND");
				}
				else
				{
					siteCriteria= new JSONObject().put("field", "associated_sites.id").put("condition", "=").put("value", site).put("logical_operator", "AND");
				}
				child_cri.put(new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("values", "SDAdmin").put("logical_operator", "AND"));
				// The role-id condition carries the site condition as its child, so the site
				// filter is grouped with the booking-technician roles rather than with SDAdmin.
				child_cri.put(new JSONObject().put("field", "associated_roles.id").put("condition", "=").put("values", roleIds).put("logical_operator", "OR").put("children",new JSONArray().put(siteCriteria)));
				search_cri.put("children",child_cri);
				String mailIds = "";
				ArrayList userIds = new ArrayList();
				ArrayList userEmailIds = new ArrayList();
				while(start_index <= totalCount)
				{
					list_info.put("start_index", start_index);
					list_info.put("search_criteria", search_cri);
					list_info.put("fields_required", new JSONArray().put("email_id"));
					// Unlike the booking list calls, this one runs as the system user, and only
					// email_id is requested.
					APIRequest technicians = SDPAPIUtil.invokeListAPICall("technician", list_info, null,MDHUsers.getInstance().getSystemUser(), true, false);
					JSONObject resultJSON = technicians.result.getResultJSON(EntityOperation.GET);
					JSONArray techJSONArray = resultJSON.optJSONArray(technicians.entity.getPluralName());
					if(techJSONArray == null)
					{
						break;
					}
					int techCount = techJSONArray.length();
					for(int j=0;j<techCount;j++)
					{
						UserBean techJSON = (UserBean)techJSONArray.optJSONObject(j);
						userIds.add(techJSON.getId());
						String emailId = techJSON.getEmail();
						// Emails are deduplicated and blanks are skipped, while every id is kept.
						if(emailId != null && !"".equals(emailId) && !userEmailIds.contains(emailId)){
							userEmailIds.add(emailId);
						}
					}
					JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
					boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
					totalCount = resultListJSON.optInt("total_count");
					if(!has_more_rows)
					{
						break;
					}
					start_index+=100;
				}
				// Two addresses become a single string with one comma between them.
				StringBuilder userMailIds = new StringBuilder("");
				for(Object userEmailId : userEmailIds)
				{
					if(userMailIds.length()>0)
					{
						userMailIds.append(",");
					}
					userMailIds.append(userEmailId);
				}
				// Left as "" when no email was found, which makes the sender skip bookings for
				// this site.
				userDetails.put("userMail",userMailIds.toString());
				userDetails.put("id",userIds);
				siteUsers.put(site, userDetails);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception while getting booking tech mailIds: ",e);
		}
		return siteUsers;
	}
}
