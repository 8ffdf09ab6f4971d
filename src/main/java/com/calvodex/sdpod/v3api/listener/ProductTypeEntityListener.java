/*
 * Keeps CMDB CI types, dynamic tables, visibility and asset booking fields consistent with product
 * type records as they are added, updated or deleted. Before a delete, outside the asset build,
 * bookings on the product type are cancelled. After the write, a delete drops the dynamic tables
 * stored in the request's transient dynamic_tables value. An add or update creates, refreshes or
 * removes the matching CI type depending on whether the resource type is Consumable, then adds,
 * cancels or deletes booking fields when the resource type moves to or from Asset.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ProductTypeEntityListener implements EntityListener
{

		public boolean isNotificationNeededForDeleteFailure(){
			return false;
		}
		
		@Override
		public void beforeDBEvent( EntityEvent event ) throws Exception
		{
			EventType eventType= event.getType();
			
			if ( eventType.equals(EventType.DELETE) && !ServiceDeskUtil.getInstance().isAssetBuild())
			{
				// Uses the pre-delete bean from authInfo, since the record is about to be removed.
				ProductTypeBean oldBean = (ProductTypeBean)event.request.authInfo.oldBean;
				AssetBookingUtil.getInstance().cancelBookingInProductType(oldBean.getId());
				
			}
		}
		
		@Override
		public void afterDBEvent( EntityEvent event ) throws Exception
		{
			EventType eventType= event.getType();
			ProductTypeBean newBean = (ProductTypeBean)event.new_beanobj;
			ProductTypeBean oldBean = (ProductTypeBean)event.request.authInfo.oldBean;
			Map<String, FieldDiff> diff = event.differingValues;
			APIRequest apirequest = APIContext.getAPIRequest();
			
			if ( eventType.equals(EventType.DELETE) )
			{
				// The table names are read from a transient value on the current request. Null
				// names are skipped, and a missing or empty list drops nothing.
				ArrayList<String> dynamicTablesList = (ArrayList<String>) apirequest.getTransientValue("dynamic_tables");
				if ( dynamicTablesList != null && !dynamicTablesList.isEmpty() )
				{
					for(int i =0;i< dynamicTablesList.size();i++){
						String dynamicTableName=  dynamicTablesList.get(i);
						if( dynamicTableName != null )
						{
							CMDBUtil.deleteTable(dynamicTableName);
						}
					}
				}				
			}
			else
			{
				// Consumable is decided from the new bean's resource type name; later branches
				// treat consumable and non-consumable updates differently.
				Boolean isConsumableType = Boolean.FALSE;
				if ( newBean.getResourceTypeName().equals("Consumable") )
				{
					isConsumableType = Boolean.TRUE;
				}
				// A CI type is created for a new non-consumable type, or when an update moves it
				// from Consumable to another resource type; for example, old Consumable and new
				// Asset creates one. Errors here are printed and not rethrown.
				if( (eventType.equals(EventType.ADD)
						&& ! isConsumableType )
						
					|| ( eventType.equals(EventType.UPDATE)
					&& ( oldBean.getResourceTypeName().equals("Consumable") )
					&& ( !newBean.getResourceTypeName().equals("Consumable") ) ) )
				{
					try
					{
						String productType  = newBean.getProductTypeName();
						Long productTypeId = newBean.getId();
						CMDBUtil.getInstance().createCITypeFormProductType(productType, productTypeId);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				
				// When this update makes the type visible, AssetUtil marks it visible, passing its
				// id in a one-element array.
				if ( eventType.equals(EventType.UPDATE) && diff.containsKey("is_visible") &&  newBean.getBoolean("is_visible") )
				{
					Long[] productTypeIds = new Long[1];
					productTypeIds[0]= newBean.getId();
					AssetUtil.getInstance().visibleProductTypes(productTypeIds);
				}
				
				// Non-consumable updates rewrite the CMDB product type info from the request's
				// current bean, then refresh the CI type details. Any failure is rethrown as
				// SDPAPIException with code 4004.
				if ( eventType.equals(EventType.UPDATE) && !isConsumableType )
				{
					Long userID= APIContext.getLoggedInUserId();
					try
					{
						Long productTypeID= apirequest.inputData.getCurrentEntityID();
						ProductTypeBean prodTypeBean= (ProductTypeBean) apirequest.inputData.getCurrentBeanObject();
						
						HashMap<String, String> formDataMap = new HashMap<>();
						formDataMap.put("name", prodTypeBean.getProductTypeName());
						formDataMap.put("description", prodTypeBean.getProductTypeDescription());
						// The resource type and category ids must be non-null here, as toString is
						// called on them.
						formDataMap.put("resourceType", prodTypeBean.getResourceTypeID().toString());
						formDataMap.put("category", prodTypeBean.getAssetCategoryID().toString());
						
						DataObject prodTypeDO = CMDBUtil.getInstance().saveProductTypeInfo(productTypeID, formDataMap, userID);
						CMDBUtil.getInstance().updateCITypeDetails(prodTypeDO);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						throw new SDPAPIException("Exception occurred while updating Product Types", 4004);
					}
				}
				else if( eventType.equals(EventType.UPDATE) && isConsumableType )
				{
					// Consumable updates drop the CI type's dynamic table, if one is mapped, and
					// remove the resource CI type entries.
					Long productTypeID = apirequest.inputData.getCurrentEntityID();
					
					Long ciTypeId= CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productTypeID);
					String dynamicTableName = CMDBUtil.getInstance().getCITypeTableName(ciTypeId);
					
					if( dynamicTableName != null)
					{
						CMDBUtil.deleteTable(dynamicTableName);
					}
					
					CMDBUtil.getInstance().removeResourcesCITypeEntries(productTypeID);
						
				}
				
				
				// Adding, deleting or cancelling booking fields based on resource type
				Boolean deleteBookingFields = false;
				Boolean addBookingFields = false;
				if( eventType.equals(EventType.ADD) && newBean.getResourceTypeName().equals("Asset")){
					addBookingFields = true;
				}
				else if ( eventType.equals(EventType.UPDATE) &&  !Objects.equals(oldBean.getResourceTypeID(), newBean.getResourceTypeID()) && ( oldBean.getResourceTypeName().equals("Asset") || newBean.getResourceTypeName().equals("Asset") ) )
				{
					if ( oldBean.getResourceTypeName().equals("Asset") )
					{
						deleteBookingFields=true; /*old resource type is Asset, new one is not*/
					}
					else if(newBean.getResourceTypeName().equals("Asset")  )
					{
						addBookingFields=true; /*new resource type is Asset, old one was not*/
					}
				}
				
				if ( !ServiceDeskUtil.getInstance().isAssetBuild() )
				{
					// Bookings are cancelled before the fields are deleted. They are also
					// cancelled whenever this update turns is_visible off, even if the fields
					// stay.
					if ( deleteBookingFields ||  ( eventType.equals(EventType.UPDATE) && diff.containsKey("is_visible") && !newBean.optBoolean("is_visible") ) )
					{
						AssetBookingUtil.getInstance().cancelBookingInProductType(newBean.getId());
					}
					if(addBookingFields){
						AssetBookingUtil.getInstance().addBookingFields(newBean.getId());
					}
					if( deleteBookingFields)
					{
						AssetBookingUtil.getInstance().deleteBookingFields(newBean.getId());
					}
					
				}
			}
		}
}
