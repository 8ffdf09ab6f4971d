/*
 * Serves two asset operations for a Struts request. "AssetAction" with a dcaction parameter checks
 * that the user may reach the named workstation, then forwards to a view with request attributes
 * set. "AssetAction_Post" with a data parameter sends that JSON through DCAPIChannel and writes
 * the result back as JSON. Any link in the result is passed through getFinalURL, which adds
 * integrationMode=true and a session ticket.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DCToolsAction extends Action {
	/**
	 * Returns a forward only for the dcaction path. Both other outcomes return null: either the
	 * response body has already been written, or nothing matched.
	 */
	@Override
	public ActionForward execute ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws IOException, Exception {
		Logger logger = Logger.getLogger( DCToolsAction.class.getName() );
		String operation = request.getParameter( "operation" );
		logger.log( Level.INFO, "operation : " + operation );
		// Names are matched case-insensitively. dcaction is checked before data, so a Post request
		// that carries dcaction is forwarded rather than executed.
		if ( operation != null && ( operation.equalsIgnoreCase( "AssetAction" ) || operation.equalsIgnoreCase( "AssetAction_Post" ) ) ) {
			String action = request.getParameter( "dcaction" );
			String data = request.getParameter( "data" );
			logger.log( Level.INFO, "action : " + action );
			if ( action != null ) {
				request.setAttribute( "action", String.valueOf( action ) );
				String wsName = request.getParameter( "wsName" );
				Long wsId = AssetUtil.getInstance().getWorkstationId( wsName, null, false );
				SDResourceBundle bnd = new SDResourceBundle( request );
				boolean isUserAllowedToViewAsset = false;
				/**
				 * With restricted access, the current user must be allowed to view the workstation's asset.
				 */
				if ( ServiceDeskUtil.getInstance().isRestrictedAccess() && ( wsId != null ) && ( ServiceDeskUtil.getInstance().isModuleEnabled( "Assets" ) ) ) {
					isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed( ServiceDeskUtil.getInstance().getUserId(), wsId );
					if ( !isUserAllowedToViewAsset ) {
						String ErrorMsg = bnd.getString( "sdp.common.userprivilege" );
						request.setAttribute( "technicianAllowed", "false" );
						request.setAttribute( "ErrorMsg", ErrorMsg );
						return mapping.findForward( "AuthError" );
					} //end of if (!isUserAllowedToViewAsset).
				}//end of ServiceDeskUtil.getInstance().isRestrictedAccess().
				else if ( ( wsId == null ) && ( ServiceDeskUtil.getInstance().isModuleEnabled( "Assets" ) ) ) {
					String ErrorMsg = bnd.getString( "sdp.common.userprivilege" );
					request.setAttribute( "technicianAllowed", "false" );
					request.setAttribute( "ErrorMsg", ErrorMsg );
					return mapping.findForward( "AuthError" );
				}//end of if ( wsId == null ).    
				request.setAttribute( "wsName", wsName );
				String requestId = request.getParameter( "requestId" );
				// requestId is passed on only when present, so the view sees it as absent rather
				// than null.
				if(requestId != null) {
					request.setAttribute("requestId", requestId);
				}
				return mapping.findForward( "AssetAction" );
			}else if(data != null && operation.equalsIgnoreCase( "AssetAction_Post" )) {
				try {					   
				   JSONObject data_json = new JSONObject(data);
				   // Under an MSP license the accountid header must hold a number. A missing or
				   // non-numeric value throws, the catch logs it, and null is returned with no
				   // body written.
				   if(ServiceDeskUtil.getInstance().isMSPLicense()) {
					   String accountIdStr = request.getHeader("accountid");
					   Long accountId = Long.valueOf(accountIdStr);
					   String accountName = MSPFactory.getMSPDeskUtil().getAccountName(accountId);
					   data_json.put("accountId", accountId);
					   data_json.put("accountName", accountName);
				   }
				   ExecutorData executorData = new ExecutorData(null, null, null, data_json);
				   JSONObject resultJson = DCAPIChannel.getInstance().execute(executorData);
					   // Rewriting happens only for rds_uri, chat_uri or an sdp_status containing
					   // "http". The first of these present, in that order, becomes urlKey.
					   if(resultJson.has("rds_uri") || resultJson.has("chat_uri")  || ((resultJson.has("sdp_status")) && resultJson.getString("sdp_status").contains("http"))) {
						  String url = "";
						  String urlKey = "";
						  if(resultJson.has("rds_uri")) {
						     String rds = resultJson.optString("rds_uri");
							 // This marks the result failed and sets errorDesc, but urlKey stays
							 // rds_uri. The link is therefore still rewritten and returned.
							 if("false".equals(DCBundlingUtil.getInstance().getDCParameter("IS_OLD_CUSTOMER")) && rds.contains("isUserHasCallAccess=false")){
								resultJson.put("sdp_status", "failed");
								resultJson.put("errorDesc", "80006");						
							 }
							 urlKey = "rds_uri";
						  }else if(resultJson.has("chat_uri")) {
							urlKey = "chat_uri";
						  }else {
							urlKey = "sdp_status";
						  }
						  url = resultJson.getString(urlKey);
						  String sessionID = request.getSession().getId();
						   // WorkLogUrl gets the same rewrite and session ticket as the main link.
						   if(resultJson.has("WorkLogUrl")) {
							   String workLogUrl = resultJson.getString("WorkLogUrl");
							   workLogUrl = getFinalURL(null,workLogUrl,sessionID);
							   resultJson.put("WorkLogUrl", workLogUrl);
						   }
						  url = getFinalURL(null,url,sessionID);
						  resultJson.put(urlKey, url);
					   }				   
					// The JSON is sent as a file attachment named AssetAction_Post.json.
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=AssetAction_Post.json");
					response.getWriter().print(resultJson.toString());
					response.getWriter().close();
				}catch ( Exception e ) {
					logger.log( Level.SEVERE, "Exception while getting URL from DCIntegration : " + e.getMessage(), e );
				}
				// Returning null tells Struts the response is already complete.
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Adds integrationMode=true to the part before any '#', then has the ticket appended. This
	 * keeps both out of the fragment. For example, "p?x=1#t" becomes "p?x=1&integrationMode=true",
	 * then gets the ticket, then "#t".
	 */
	public String getFinalURL(String dcServerURL, String url, String sessionID) throws Exception{
		String feature;
		if(url.contains("#")){
			// The limit of 2 splits only at the first '#', so any later '#' stays in the fragment.
			String dcurl[] = url.split("#", 2);
			String ampOrQues = null;
			if(dcurl[0].contains("?")){
				ampOrQues = "&";
			}
			else{
				ampOrQues = "?";
			}
			// A non-null dcServerURL is prefixed with a "/" separator. Every caller in this class
			// passes null.
			dcurl[0] = (dcServerURL != null) ? dcServerURL + "/" +dcurl[0] + ampOrQues + "integrationMode=true" : dcurl[0] + ampOrQues + "integrationMode=true";
			dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0], sessionID);
			feature = dcurl[0] + "#" + dcurl[1];
		}
		else{
			String ampOrQues = null;
			if(url.contains("?")){
				ampOrQues = "&";
			}
			else{
				ampOrQues = "?";
			}
			// With no '#', "view" becomes "view?integrationMode=true" before the ticket is
			// appended.
			feature = (dcServerURL != null) ? dcServerURL + "/" + url + ampOrQues + "integrationMode=true" : url + ampOrQues + "integrationMode=true";
			feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature, sessionID);
		}
		return feature;
	}
}
