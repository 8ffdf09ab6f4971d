/*
 * Serves the admin product-type screen; every request needs the Assets module and gets the
 * category and resource-type lists placed on the request for the page. When mode is add and the
 * request is a POST, it checks the submitted name against reserved and hidden CI type names. It
 * then inserts the product type and, when the chosen resource type allows it, a matching CI type,
 * both inside one user transaction. The result of an add is written back as a small XML document
 * instead of forwarding to a page.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProductTypeDefAction extends Action
{
	private static Logger logger = Logger.getLogger(ProductTypeDefAction.class.getName());
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		// Checked before anything else, so a disabled Assets module returns AuthError for both
		// page views and add requests.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
		{
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO,"Inside ProductTypeDefAction ......... ");
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		SetUpCommonForm commonForm = (SetUpCommonForm)form;
		// Lookup failures here are only logged; the page or add flow still goes on, possibly
		// without the list attributes.
		try
		{
			Hashtable categoryHash = AssetUtil.getInstance().getCategoryDetails();
			Hashtable resourceTypeHash = AssetUtil.getInstance().getResourceTypeDetails();			
			ServiceDeskUtil.getAsArrayList(categoryHash,request,"categoryList");
			ServiceDeskUtil.getAsArrayList(resourceTypeHash,request,"resourceTypeList");
		}
		catch(Exception ce)
		{
			logger.log(Level.SEVERE, "Exception while fetching the Asset categories ", ce);
		}
		HashMap hiddenComponentTypes=AssetUtil.getInstance().getHiddenComponentTypes();
		// Any hidden component type sets the flag; an empty map leaves the attribute absent rather
		// than false.
		if(!hiddenComponentTypes.isEmpty())
			request.setAttribute("isProductTypeHidden",true);
		String mode = request.getParameter("mode");
		if(mode != null && "add".equals(mode))
		{
			// Adds change data, so only POST is accepted; a GET with mode=add goes to AuthError
			// and no XML reply is written.
			if(!"POST".equals(request.getMethod()))
			{
				return mapping.findForward("AuthError");
			}
	
			// Starts as the success text and is overwritten by each failure branch; the reply's
			// status depends on addedMod, not on this string.
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.success");
			DataObject addedMod = null;
			try
			{
			String name = commonForm.getName();
			List hiddenCITypeNames = CMDBUtil.getInstance().getHiddenCITypeNames();
			String user = CMDBUtil.getInstance().getEditedCIType("User");
			String deparment = CMDBUtil.getInstance().getEditedCIType("Department");
			// Rejects a name equal to the current User or Department CI type names; for example, a
			// name matching the User value yields the duplicate message with {0} replaced by the
			// name, status -1 and no id, and no transaction is begun.
			if(name !=null && (name.equals(user) || name.equals(deparment))){
				message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.duplicate").replace("{0}",name);
			}else if(name!=null && hiddenCITypeNames!=null && hiddenCITypeNames.contains(name)){
				message =ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.asset.productType.productTypeInHiddenList").replace("{0}",name);
			}else{
				// The insert and the optional CI type creation share this transaction, so a
				// failure in either step is rolled back together by the catch blocks.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				addedMod = CommonAssetUtil.getInstance().addProductTypeInfo(form);
				SetUpCommonForm setupForm= (SetUpCommonForm) form;
				String resourceType = setupForm.getResourceType();
				// A non-numeric resource type throws NumberFormatException here, after the product
				// type was added, and the generic catch rolls the transaction back and clears
				// addedMod.
				Long resourceTypeId = new Long(resourceType);
				if(CommonAssetUtil.getInstance().creatableCIType(resourceTypeId)){
				
				CMDBUtil.getInstance().createCITypeFormProductType(addedMod);	
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
				
			}
			catch (DataAccessException dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.noreference"));				
				ht.put("ER_BAD_NULL_ERROR",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.nullvalue"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror"));
				// A non-null addedMod means the product type insert succeeded and the error came
				// from the CI type step, so a duplicate is reported with the CI-type wording;
				// clearing it keeps the reply at status -1.
				if(addedMod != null)
				{
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproductcitype.failure.duplicate"));
					addedMod = null;
				}
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while adding the product type details ", dae);
				// Builds the reply from the operation_failed request attribute read after
				// handleException, followed by the submitted name in brackets.
				message =  (String)request.getAttribute("operation_failed") + " [ " + commonForm.getName() +" ]";
			}
			catch (Exception e)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror"),true);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type ", "Error while adding product type details.", e.toString(), 1, 1);
				logger.log(Level.SEVERE, " Exception while adding the product type details : ", e);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror");
				addedMod = null;
			}
			// -1 marks failure; only a non-null addedMod, meaning the add was committed, gives 200
			// and the new ComponentType id.
			int status = -1;
			String appendData = null;
			if(addedMod != null)
			{
				status = 200;
				Row row = addedMod.getFirstRow("ComponentType");
				appendData = "<id>"+row.get("COMPONENTTYPEID")+"</id>";			
			}
			// Returning null tells Struts the response is already written, so no forward follows.
			sendResponseAsXML(response, status, message, appendData);
			return null;
		}
		return mapping.findForward("productTypePage");
	}
	/**
	 * Writes <start> holding <status>, <message> and an optional extra element, e.g. status 200,
	 * the success text and <id>...</id>. The message is XML-encoded but appendData is written as
	 * is, so callers must pass well-formed markup; closing the writer ends the response.
	 */
	private void sendResponseAsXML(HttpServletResponse response, int status, String message, String appendData) throws Exception
	{
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=sendResponseAsXML.xml");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>"+status+"</status>");
		out.println("<message>"+XSSEncoder.getInstance().encodeXML(message)+"</message>");
		if(appendData != null)
		{
			out.println(appendData);
		}
		out.println("</start>");
		out.close();
	}
}
