/*
 * Admin endpoints for SNMP configuration, where Struts DispatchAction calls one public method per
 * request, chosen by the method parameter set in the mapping. One method forwards to the
 * configuration page, two return JSON built by SnmpConfigurationUtil, and one stores an uploaded
 * MIB file and records the file operation. Apart from the demo-build reply of the upload, each
 * method needs the SDAdmin role and otherwise forwards to AuthError with technicianAllowed set to
 * false. Successful JSON replies are sent as download attachments and return null so no forward
 * follows.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SNMPConfigurationAction extends DispatchAction{
	private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());
	
	public ActionForward viewSnmpConfigurationPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The page needs both the Assets module and the IT helpdesk setting; failing either
		// forwards to AuthError before the role is checked.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")||!MDHSettings.getInstance().isITHelpdesk()) 
		{
			return mapping.findForward("AuthError");				
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			return mapping.findForward("showHome");
		}
		// Set only when the role check fails, which separates this case from the module check
		// above, whose AuthError forward carries no such attribute.
		request.setAttribute("technicianAllowed","false");
		return mapping.findForward("AuthError");
	}

	public ActionForward getResourceTypeAndCategoryID(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			JSONObject jObj= SnmpConfigurationUtil.getInstance().getResourceTypeAndCategoryID();
			// The JSON goes out as an attachment and null is returned, so Struts does not forward
			// after the body is written.
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=getResourceTypeAndCategoryID.json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			return null;
		}
		request.setAttribute("technicianAllowed","false");
		return mapping.findForward("AuthError");
	}
	
	public ActionForward getMibList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{	
			// Same reply shape as getResourceTypeAndCategoryID, here carrying the MIB list from
			// the utility.
			JSONObject jObj= SnmpConfigurationUtil.getInstance().getMibList();
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=getMibList.json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			return null;
		}
		request.setAttribute("technicianAllowed","false");
		return mapping.findForward("AuthError");
	}
	
	public ActionForward uploadMIBFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// In a demo build the upload is refused before the role check, so any caller gets the
		// errorStr JSON and nothing is stored or logged.
		if(SDDataManager.getInstance().isDemoBuild())
		{
			JSONObject jObj= new JSONObject();
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			jObj.put("errorStr", bnd.getString("sdp.setup.orgdef.demoonline.jserror"));//Option not available in demo
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json ");
			response.setHeader("Content-disposition", "attachment; filename=uploadMIBFile.json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			return null;
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			JSONObject jObj = null;
			// The attribute holds files already parsed from the multipart request; only the first
			// item is read, so the list must hold at least one file.
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<UploadedFileItem> filesList= (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
				jObj=SnmpConfigurationUtil.getInstance().uploadMIBFile(filesList.get(0));
				// Records the request path, file name, size in bytes, the target path
				// rootDir/snmp/mibs/<name>, the user id and the client IP for this upload.
				SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), filesList.get(0).getFileName(), filesList.get(0).getUploadedFile().length(), SDDataManager.getInstance().getRootDir()+"snmp"+File.separator+"mibs"+File.separator+filesList.get(0).getFileName(), ServiceDeskUtil.getInstance().getUserId(), "Scan : SNMP Upload MIB", SDPAPIUtil.getClientIP(request),true);
			}
			else
			{
				jObj= new JSONObject();
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				// Without multipart data the failure text goes under the toReturn key, not
				// errorStr as in the demo reply.
				jObj.put("toReturn", bnd.getString("sdp.admin.snmp.mib.upload.failed"));
			}
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=uploadMIBFile.json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			return null;
		}
		request.setAttribute("technicianAllowed","false");
		return mapping.findForward("AuthError");
	}
}
