/*
 * Serves the GDPR privacy settings as JSON: it reads them or updates them, and hands the real work
 * to the shared PIIUtil singleton. GET requests first pass an MDH-aware role check and are then
 * forwarded to doPost. doPost does the main authorization from the user's roles and the action
 * parameter. "getGDPRSettings" returns the current settings, and "updateGDPRSettings" needs a real
 * POST, parses input_data and replies with a status envelope plus the settings. Unauthorized users
 * are redirected to /AuthError.jsp, and exceptions are only logged, so no body is written in that
 * case.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(PIIServlet.class.getName());
    /**
     * Held in a static field, so every servlet instance and request uses the same PIIUtil.
     */
    private static PIIUtil piiUtil = PIIUtil.getInstance();

    /**
     * These codes go inside the JSON body as strings; this servlet never sets the HTTP response
     * status itself.
     */
    private static final String UPDATE_SUCCESS_CODE = "200";
    private static final String UPDATE_FAILURE_CODE = "500";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "PII Servlet doGet invoked");
        try{
            // Redirects only when MDH is set up, the user is not an organization admin, and the
            // user is not an MSP/SCP user holding DeleteRequester. For example, on MDH with a
            // non-org-admin who has DeleteRequester on MSP, the request passes on to doPost.
            if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin() &&
                    !(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequester"))) {
                response.sendRedirect("/AuthError.jsp");
            }else {
                // doPost runs its own authorization again, so getting past this check only skips
                // the early redirect.
                doPost(request, response);
            } }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in doGet of PIIServlet : {0}",e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "PII Servlet doPost invoked");
        try{
            String action = request.getParameter("action");
            // There are four ways in: site admin without MDH, SDAdmin, organization admin, or an
            // MSP/SCP user that isGETOperationAllowed admits. That last path only admits
            // getGDPRSettings, so such a user cannot reach the update branch.
            if((!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
                    || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                    || MDHSettings.getInstance().isOrganizationAdmin()
                    || (ServiceDeskUtil.isMSPOrSCP() && isGETOperationAllowed(action))){
                if("getGDPRSettings".equals(action)) {
                    JSONObject gdprObj = piiUtil.getGDPRSettings(request);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-Disposition", "attachment; filename=gdprSettings.json");
                    PrintWriter out = response.getWriter();
                    out.write(gdprObj.toString());
                    out.close();
                    return;
                }else if("updateGDPRSettings".equals(action)) {
                    // doGet forwards to doPost, so this check on the actual HTTP method keeps
                    // updates from being made through GET requests.
                    if(!"post".equalsIgnoreCase(request.getMethod())) {
                        response.sendRedirect("/AuthError.jsp");
                        return;
                    }
                    // input_data must be a JSON object string. A missing or malformed value throws
                    // here, and the outer catch logs it without writing a response.
                    JSONObject gdprObj = new JSONObject(request.getParameter("input_data"));
                    boolean updateStatus = false;
                    // Update errors are caught locally so the client still receives a failure
                    // envelope instead of an empty response.
                    try{
                        updateStatus = piiUtil.updateGDPRSettings(gdprObj);
                    }catch(Exception e) {
                        updateStatus = false;
                        logger.log(Level.SEVERE, "Exception while trying to update GDPR settings : {0}",e.getMessage());
                        e.printStackTrace();
                    }
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    JSONObject responseObj = constructResponseObjectForPrivacySettingsUpdate(updateStatus, bnd);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-Disposition", "attachment; filename=saveGdprSettings.json");
                    PrintWriter out = response.getWriter();
                    out.write(responseObj.toString());
                    out.close();
                    return;
                }

            }

            // Reached when the user is not authorized, or is authorized but the action matched
            // neither branch. It redirects unless the user is both SDAdmin and organization admin.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ||
                    !MDHSettings.getInstance().isOrganizationAdmin()) {
                response.sendRedirect("/AuthError.jsp");
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in doPost of PIIServlet : {0}",e.getMessage());
        }
    }

    /**
     * Builds {"response_status":{"status", "messages":[{status_code, type, message}]},
     * "gdpr_settings"}, with the message text localized through the resource bundle.
     */
    private JSONObject constructResponseObjectForPrivacySettingsUpdate(boolean status, SDResourceBundle bnd) throws Exception{
        JSONObject responseObj = new JSONObject();
        JSONObject responseStatusObj = new JSONObject();
        JSONObject msgObj = new JSONObject();
        if(status) {
            msgObj.put("status_code", UPDATE_SUCCESS_CODE);
            msgObj.put("type", "success");
            msgObj.put("message", bnd.getString("admin.privacysettings.update.successmsg"));
            responseStatusObj.put("status", "success");
        }else {
            msgObj.put("status_code", UPDATE_FAILURE_CODE);
            msgObj.put("type", "failure");
            msgObj.put("message", bnd.getString("admin.privacysettings.update.failuremsg"));
            responseStatusObj.put("status", "failure");
        }
        JSONArray msgArr = new JSONArray();
        msgArr.put(msgObj);
        responseStatusObj.put("messages", msgArr);
        responseObj.put("response_status", responseStatusObj);
        // The settings are read after the update attempt, so the client gets whatever piiUtil
        // returns at that point, even after a failure.
        responseObj.put("gdpr_settings", piiUtil.getGDPRSettings(bnd));
        return responseObj;
    }

    /**
     * Returns true only for MSP/SCP, the getGDPRSettings action and the DeleteRequester role
     * together; the caller also checks isMSPOrSCP.
     */
    private boolean isGETOperationAllowed(String action) throws Exception{
        if(ServiceDeskUtil.isMSPOrSCP() && "getGDPRSettings".equals(action) && ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequester")) {
            return true;
        }
        return false;
    }

}
