/*
 * Serves user-related JSON endpoints, each picked by method name through Struts' DispatchAction.
 * Each handler first checks the caller's roles, or MDH organization-admin status, and forwards to
 * the AuthError mapping if that check fails. Otherwise it gets the data from UserAPIUtil or
 * PIIUtil, wraps it in a JSONObject and writes it straight to the response, mostly as a
 * downloadable attachment. Returning null tells Struts the response is already complete, so no
 * view is forwarded to.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPISupportAction extends DispatchAction{
	
	private static Logger logger = Logger.getLogger(UserAPISupportAction.class.getName());
	
	/**
	 * Either view role is enough. The basic info object is wrapped in a one-element array under
	 * "user_get", so the payload has the shape of a list response.
	 */
	public ActionForward getUserDCInfo(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")){
			JSONObject jObj=UserAPIUtil.getInstance().getBasicInfoForClientDev(null);
			JSONArray jArray=new JSONArray();
			jArray.put(jObj);
			JSONObject toReturn=new JSONObject();
			toReturn.put("user_get", jArray);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=UserDCInfo.json");
			PrintWriter out=response.getWriter();
			out.print(toReturn);
			out.close();
		}
		else {
			// Set before forwarding so the AuthError target can read it from the request. Nothing
			// has been written to the response on this path.
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		return null;
	}
	
	/**
	 * Same shape as getUserDCInfo, but filled from UserAPIUtil.getDCInfo and offered as
	 * DCInfo.json.
	 */
	public ActionForward getDCInfo(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")){
			JSONObject jObj = UserAPIUtil.getInstance().getDCInfo(null);
			JSONArray jArray=new JSONArray();
			jArray.put(jObj);
			JSONObject toReturn=new JSONObject();
			toReturn.put("user_get", jArray);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=DCInfo.json");
			PrintWriter out=response.getWriter();
			out.print(toReturn);
			out.close();
		}
		else {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		return null;
	}
	
	/**
	 * Only the requester-view role is accepted here, unlike the two methods above, which also
	 * accept the technician-view role.
	 */
	public ActionForward getPortalTechnicianHelpdeskDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")){
			String id = request.getParameter("userIDs");
			// userIDs is a comma-separated list, e.g. "12,34" becomes [12, 34]. Each piece goes
			// through Long.valueOf, so a piece with spaces or non-digits throws
			// NumberFormatException before any output is written.
			String[] ids = id.split(",");
			ArrayList<Long> userIDs =new ArrayList<Long>();
			for(int index = 0; index < ids.length ; index++) {
				userIDs.add(Long.valueOf(ids[index]));
			}
			JSONArray jArray = UserAPIUtil.getInstance().getPortalTechnicianHelpdeskDetails(userIDs);
			JSONObject toReturn=new JSONObject();
			toReturn.put("user_details", jArray);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=PortalTechnicianHelpdeskDetails.json");
			PrintWriter out=response.getWriter();
			out.print(toReturn);
			out.close();
		}
		else {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		return null;
	}
	
	public ActionForward isLicenseCountAvailable(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		Boolean toReturn =  UserAPIUtil.getInstance().isLicenseCountAvailable();
		JSONObject jObj=new JSONObject();
		jObj.put("is_license_avail", toReturn);
		response.setContentType("application/json");
    	response.setHeader("Content-disposition","attachment; filename=LicenseCount.json");
    	PrintWriter out=response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}

	public ActionForward handlePIIForDeletedUsers(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Only POST requests go on. Other methods forward to AuthError without setting the
		// technicianAllowed attribute.
		if(!"POST".equals(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		
		// In an MDH setup only an organization admin may anonymize; outside MDH the SDAdmin role
		// is required instead.
		if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		else if(!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO, "Inside handlePIIForDeletedUsers method");
		logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
		String[] userIds = request.getParameterValues("user_ids");
		JSONObject anonymousUserMap = new JSONObject(request.getParameter("anonymous_user_map"));
		String userName = "SYSTEM";
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		if (loggedInUserID != null) {
			userName = ServiceDeskUtil.getInstance().getLoginName();
		}
		// The current skip-validation flag is saved so the finally block can restore it even if
		// anonymization throws. Without that, the SCP override would stay set for later work on
		// the same thread.
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			if(ServiceDeskUtil.isSCPLicense()) {
				MDHThreadLocal.setUserSkipValidation(true);
			}
			// user_ids may hold several values. anonymous_user_map must be a JSON object string,
			// or the JSONObject constructor above throws before any anonymization starts.
			PIIUtil.getInstance().markDeletedUsersForAnonymization("GDPR",userIds,anonymousUserMap);
		}
		finally {
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		JSONObject jObj = new JSONObject();
		// The message joins two resource-bundle strings taken in the request's locale.
		jObj.put("message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success")+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.inactiveusers.anonymization.success"));
		response.setContentType("application/json");
		response.setHeader("Content-disposition","attachment; filename=PIIForDeletedUsers.json");
		PrintWriter out=response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
 
	public ActionForward getUserListExistOnlyinOnePortal(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Rejected only when the caller has neither view role.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		String id = request.getParameter("ids");
		String[] ids = id.split(",");
		// ids is split on commas and passed on as strings, without numeric parsing, and the
		// returned array goes out under "user_id".
		JSONArray jArray = UserAPIUtil.getInstance().getListOfUserExistInMoreThanOnePortal(ids);
		JSONObject jObj = new JSONObject();
		jObj.put("user_id", jArray);
		PrintWriter out=response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
}
