/*
 * Serves the SCCM connection admin screens as a Struts action. execute admits a request only when
 * the Assets module is enabled and the product is an IT helpdesk, then dispatches on the "action"
 * parameter to a page forward or to a handler that writes JSON. Each JSON handler sets a JSON
 * content type and attachment header, builds one JSONObject, prints it and closes the writer, so
 * execute returns null for those actions. Stored configurations are read and written through
 * SCCMUtil, and connection tests build a DBConnectorUtil from properties that SCCMUtil returns.
 * Under an MSP license, site and account lookups go through MSPFactory's account utility.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.DBConnectorUtil;
import com.calvodex.servicedesk.asset.util.SCCMUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class SCCMScanAction extends Action {
	private Logger logger = Logger.getLogger(SCCMScanAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both checks must pass; otherwise every action, page forwards included, ends at
		// AuthError.
		if ((ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) && (MDHSettings.getInstance().isITHelpdesk())) {
			// Set before dispatch so that any forwarded page receives the localized admin tab
			// label.
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			String action = request.getParameter("action");
			// A missing or unrecognized action keeps this default forward.
			String forwardTo = "sccmhome";
			if ("save".equals(action)) {
				// Save and delete change stored configurations, so they go to AuthError unless the
				// method is POST; test, getAll and get accept any method.
				if (!request.getMethod().equals("POST")) {
					return mapping.findForward("AuthError");
				}
				addAndScheduleSCCM(request, response);
				// Null tells Struts the response has already been written, so no forward follows.
				return null;
			} else if ("test".equals(action)) {
				testSCCMConnection(request, response);
				return null;
			} else if ("delete".equals(action)) {
				if (!request.getMethod().equals("POST")) {
					return mapping.findForward("AuthError");
				}
				deleteSCCMConnection(request, response);
				return null;
			} else if ("getAll".equals(action)) {
				sendSCCMConfigData(request, response);
				return null;
			} else if ("get".equals(action)) {
				getSCCMConfigById(request, response);
				return null;
			} else if ("showSCCMpopUp".equals(action)) {
				forwardTo = "sccmadd";
				// editSCCM is copied into request attributes only when the parameter is present.
				if (request.getParameter("editSCCM") != null) {
					request.setAttribute("editSCCM", request.getParameter("editSCCM"));
				}
			}
			return mapping.findForward(forwardTo);
		}
		return mapping.findForward("AuthError");
	}

	/**
	 * Writes one configuration's fields, credential, site label and schedule as JSON. The id is
	 * parsed before the try, so a missing or non-numeric sccmid throws out of the method before
	 * anything is printed, while failures inside the try still print whatever was gathered plus
	 * STATUS FAILURE.
	 */
	private void getSCCMConfigById(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonObj = new JSONObject();
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=getSCCMConfigById.json");
		PrintWriter pout = response.getWriter();
		String sccmid = request.getParameter("sccmid");
		long sccmId = Long.parseLong(sccmid);
		try {
			DataObject sccmEditDO = SCCMUtil.getSCCMDetailsDO(sccmId);
			String sccmName = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "NAME");
			String sccmDesc = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "DESCRIPTION");
			String hostName = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "HOSTNAME");
			String dbName = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "DBNAME");
			// Unboxing to long means a null PORT or SCHEDULE_ID throws inside the try and ends as
			// FAILURE.
			long port = (Long) sccmEditDO.getFirstValue("SCCMConfigInfo", "PORT");
			Long credId = (Long) sccmEditDO.getFirstValue("SCCMConfigInfo", "CREDENTIALID");
			long schId = (Long) sccmEditDO.getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
			// -1 stands for no site; the check below rejects both a null value and the literal
			// string "null".
			long siteId = -1;
			if (sccmEditDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE") != null && !"null".equals(sccmEditDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE"))) {
				siteId = (Long) sccmEditDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE");
			}
			jsonObj.put("SCCMID", sccmId);
			jsonObj.put("SCCMNAME", sccmName);
			jsonObj.put("DESCRIPTION", sccmDesc);
			jsonObj.put("HOSTNAME", hostName);
			jsonObj.put("DBNAME", dbName);
			jsonObj.put("PORT", port);
			// The credential name comes from the Credentials table in the same DataObject; with no
			// credential a localized placeholder fills CREDNAME and CREDID is omitted.
			if (credId != null) {
				jsonObj.put("CREDID", credId);
				String credName = (String) sccmEditDO.getFirstValue("Credentials", "NAME");
				jsonObj.put("CREDNAME", credName);
			} else {
				jsonObj.put("CREDNAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.discovery.sccm.selectcredential"));
			}
			jsonObj.put("SITEID", siteId);
			if (siteId != -1) {
				if (ServiceDeskUtil.isMSPLicense()) {
					Long accId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
					String accName =MSPFactory.getAccountUtil().getAccountName(accId);
					String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
					// An account id of 0 in the thread-local context prefixes the account name,
					// giving for example "AccountA >> Site1".
					if (MSPThreadLocal.getAccountId() == 0) {
						siteName = accName + " >> " + siteName;
					}
					jsonObj.put("SITENAME", siteName);
				} else {
					jsonObj.put("SITENAME", ServiceDeskUtil.getInstance().getSiteName(siteId));
				}
			} else {
				jsonObj.put("SITENAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite"));
			}
			// Start time and repeat interval come from the Periodic row that shares this
			// configuration's SCHEDULE_ID.
			SelectQuery periodicQuery = new SelectQueryImpl(Table.getTable("Periodic"));
			periodicQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
			Criteria cc = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schId, Criteria.EQUAL);
			periodicQuery.setCriteria(cc);
			DataObject teDO = DataAccessUtil.getInstance().get(periodicQuery);
			long startSch = ((Timestamp) teDO.getFirstValue("Periodic", "START_DATE")).getTime();
			long repeatFreq = (Long) teDO.getFirstValue("Periodic", "TIME_PERIOD");
			// Integer division, so 168 gives 7 and 36 gives 1.
			repeatFreq = repeatFreq / 24;
			// SCHTIME keeps raw epoch milliseconds, while SCHTIMEDISPLAY uses this fixed pattern
			// in the server's default locale and time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
			String displayTime = dateFormat.format(startSch);
			jsonObj.put("SCHTIME", startSch);
			jsonObj.put("REPEATFREQ", repeatFreq);
			jsonObj.put("SCHTIMEDISPLAY", displayTime);
		} catch (Exception e) {
			e.printStackTrace();
			jsonObj.put("STATUS", "FAILURE");
		}
		pout.print(jsonObj.toString());
		pout.close();
	}

	/**
	 * Lists every configuration in ascending SCCMID order. All rows come from the single
	 * DataObject returned by SCCMUtil.getAllSCCMDO, and the Task_Input, SCCMLastScanMap and
	 * SCCMScanAudit rows are matched in memory by criteria. There is no try block, so any
	 * exception propagates to execute.
	 */
	private void sendSCCMConfigData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=sendSCCMConfigData.json");
		PrintWriter pout = response.getWriter();
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		DataObject allSCCMDO = SCCMUtil.getAllSCCMDO();
		Iterator<Row> sccmRows = allSCCMDO.getRows("SCCMConfigInfo");
		// Ids are gathered and sorted first so that the output follows id order rather than row
		// order.
		ArrayList<Long> allIds = new ArrayList<Long>();
		while (sccmRows.hasNext()) {
			Row row = sccmRows.next();
			allIds.add((Long) row.get("SCCMID"));
		}
		Collections.sort(allIds);
		Iterator<Long> sccmIds = allIds.iterator();
		JSONObject sccmObj = new JSONObject();
		JSONArray allSCCMs = new JSONArray();
		int count = 0;
		while (sccmIds.hasNext()) {
			Long currId = sccmIds.next();
			JSONObject currObj = new JSONObject();
			currObj.put("SCCMID", currId);
			Criteria sccmCriteria = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), currId, Criteria.EQUAL);
			Row sccmRow = allSCCMDO.getRow("SCCMConfigInfo", sccmCriteria);
			currObj.put("NAME", (String) sccmRow.get("NAME"));
			currObj.put("DESCRIPTION", (String) sccmRow.get("DESCRIPTION"));
			currObj.put("HOSTNAME", (String) sccmRow.get("HOSTNAME"));
			currObj.put("PORT", Long.toString((Long) sccmRow.get("PORT")));
			currObj.put("DBNAME", (String) sccmRow.get("DBNAME"));
			// Under an MSP license each entry also carries the account name and id resolved from
			// its site.
			if (ServiceDeskUtil.isMSPLicense()) {
				Long siteId = (Long) sccmRow.get("ASSOCIATEDTOSITE");
				Long accId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
				String accName = MSPFactory.getAccountUtil().getAccountName(accId);
				currObj.put("ACCOUNTNAME", accName);
				currObj.put("ACCOUNTID", accId);
			}
			// The localized no-site label stays unless ASSOCIATEDTOSITE is neither null nor the
			// string "null".
			String siteName = bnd.getString("common.site.nosite");
			if (sccmRow.get("ASSOCIATEDTOSITE") != null && !"null".equals(sccmRow.get("ASSOCIATEDTOSITE"))) {
				siteName = ServiceDeskUtil.getInstance().getSiteName((Long) sccmRow.get("ASSOCIATEDTOSITE"));
			}
			currObj.put("SITENAME", siteName);
			Long currSchId = (Long) sccmRow.get("SCHEDULE_ID");
			// The next scan time is the SCHEDULE_TIME of the Task_Input row with the same
			// SCHEDULE_ID.
			Criteria teCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), currSchId, Criteria.EQUAL);
			Row teRow = allSCCMDO.getRow("Task_Input", teCriteria);
			// The formatter follows the current user's date format, so the same timestamp can
			// display differently for different users.
			SimpleDateFormat dateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
			currObj.put("NEXTSCANTIME", dateFormat.format(((Timestamp) teRow.get("SCHEDULE_TIME")).getTime()));
			Criteria mapCriteria = new Criteria(Column.getColumn("SCCMLastScanMap", "SCCMID"), currId, Criteria.EQUAL);
			Row mapRow = allSCCMDO.getRow("SCCMLastScanMap", mapCriteria);
			// A configuration whose last-scan map holds an AUDITID reports that audit's results;
			// otherwise it gets placeholders, the first-scan message and LASTSCANID "0".
			// TOTALSCANNEDCOUNT, ISRUNNING and ISFIRSTSCAN appear only in the audited case.
			if (mapRow.get("AUDITID") != null) {
				Long currAuditId = (Long) mapRow.get("AUDITID");
				Criteria auditCriteria = new Criteria(Column.getColumn("SCCMScanAudit", "AUDITID"), currAuditId, Criteria.EQUAL);
				Row auditRow = allSCCMDO.getRow("SCCMScanAudit", auditCriteria);
				currObj.put("TOTALSCANNEDCOUNT", String.valueOf((Long) auditRow.get("DEVICESUCCESSCOUNT")));
				currObj.put("NEWWS", (String) auditRow.get("LASTSCANADDED"));
				currObj.put("REMOVEDWS", (String) auditRow.get("LASTSCANREMOVED"));
				currObj.put("SCANSTATUS", String.valueOf((Boolean) auditRow.get("SCANSTATUS")));
				currObj.put("SCANDESC", (String) auditRow.get("COMMENT"));
				currObj.put("LASTSCANID", currAuditId.toString());
				currObj.put("STARTTIME", dateFormat.format(((Timestamp) auditRow.get("STARTTIME")).getTime()));
				currObj.put("ISRUNNING", String.valueOf((Boolean) auditRow.get("ISRUNNING")));
				currObj.put("ISFIRSTSCAN", String.valueOf((Boolean) auditRow.get("ISFIRSTSCAN")));
			} else {
				currObj.put("NEWWS", "");
				currObj.put("REMOVEDWS", "");
				currObj.put("SCANSTATUS", false);
				currObj.put("SCANDESC", bnd.getString("sdp.discovery.sccm.firstscan"));
				currObj.put("LASTSCANID", "0");
				currObj.put("STARTTIME", " -");
			}
			allSCCMs.put(currObj);
			count++;
		}
		sccmObj.put("SCCMDETAILS", allSCCMs);
		// LENGTH always equals the number of entries in SCCMDETAILS.
		sccmObj.put("LENGTH", count);
		logger.log(Level.INFO, "The sccmjson is: " + sccmObj);
		pout.print(sccmObj.toString());
		pout.close();
	}

	/**
	 * Deletes the configuration named by sccmid. Parsing happens inside the try, so a bad id still
	 * yields a DELETE/FAILURE response, and every failure also writes a system log entry.
	 */
	private void deleteSCCMConnection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonObj = new JSONObject();
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=deleteSCCMConnection.json");
		PrintWriter pout = response.getWriter();
		String sccmName = "";
		try {
			Long sccmId = Long.parseLong(request.getParameter("sccmid"));
			jsonObj.put("ACTION", "DELETE");
			SCCMUtil.deleteSCCMConfiguration(sccmId);
			jsonObj.put("STATUS", "SUCCESS");
		} catch (Exception e) {
			e.printStackTrace();
			jsonObj.put("ACTION", "DELETE");
			jsonObj.put("STATUS", "FAILURE");
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "Failed to delete the SCCM: " + sccmName, "INFO", 2, 3);
		}
		pout.print(jsonObj.toString());
		pout.close();
	}

	@SuppressWarnings("resource")
	private void testSCCMConnection(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject jsonObj = new JSONObject();
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=testSCCMConnection.json");
		PrintWriter pout = response.getWriter();
		String sccmid = request.getParameter("sccmid");
		jsonObj.put("ACTION", "TESTCONN");
		long sccmId = Long.parseLong(sccmid);
		try {
			Properties prop = SCCMUtil.getSCCMConnectionDetails(sccmId);
			DBConnectorUtil sccmConn = new DBConnectorUtil(prop, false);
			if (sccmConn.testConnection()) {
				jsonObj.put("STATUS", "SUCCESS");
			} else {
				jsonObj.put("STATUS", "FAILURE");
			}
		} catch (Exception e) {
			jsonObj.put("STATUS", "FAILURE");
			e.printStackTrace();
		}
		pout.print(jsonObj.toString());
		pout.close();
	}

	/**
	 * Validates the submitted form and saves it, updating when sccmid is given and adding
	 * otherwise. The "sccmConf" parameter is JSON whose own "sccmConf" member holds {name, value}
	 * pairs, and each accepted pair is copied into addObject. The first rejected pair stops the
	 * loop. Save outcomes use lowercase "status", while credential problems use uppercase STATUS
	 * with ISLINUX.
	 */
	private void addAndScheduleSCCM(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject jsonObj = new JSONObject();
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=addAndScheduleSCCM.json");
		PrintWriter pout = response.getWriter();
		DataObject sccmDO = null;
		Boolean validData = true;
		Boolean emptyCred = false;
		try {
			Boolean isLinux = true;
			// Any os.name without "Windows" counts as non-Windows, and a non-Windows host requires
			// a credential.
			if (System.getProperty("os.name").indexOf(("Windows")) != -1) {
				logger.log(Level.SEVERE, "windows OS");
				isLinux = false;
			}
			String sccmId = request.getParameter("sccmid");
			String rawConfig = request.getParameter("sccmConf");
			JSONObject sccmConfig = new JSONObject(rawConfig);
			// The member is re-parsed from its string form, so it may be a JSON array or a string
			// that contains one.
			JSONArray sccmConf = new JSONArray(sccmConfig.get("sccmConf").toString());
			JSONObject addObject = new JSONObject();
			String credId = "";
			for (int i = 0; i < sccmConf.length(); i++) {
				JSONObject tempObj = sccmConf.getJSONObject(i);
				String propertyName = tempObj.getString("name");
				String propertyValue = tempObj.getString("value");
				// An empty value rejects the form, except for description and credId, which may be
				// empty here.
				if ((propertyValue == null || "".equals(propertyValue.trim())) && !"description".equals(propertyName) && !"credId".equals(propertyName)) {
					validData = false;
					break;
				} else if ((propertyValue == null || "".equals(propertyValue.trim())) && "credId".equals(propertyName) && isLinux) {
					logger.log(Level.SEVERE, "Need credential for NON windows OS");
					validData = false;
					emptyCred = true;
					break;
				} else {
					// A credential id of "0" means no credential was selected
					if ((propertyValue != null && "0".equals(propertyValue.trim())) && "credId".equals(propertyName)) {
						// Blanking "0" means that on Windows the configuration is saved with an
						// empty credential.
						propertyValue = "";
						if (isLinux) {
							logger.log(Level.SEVERE, "Need credential for NON windows OS - 2");
							validData = false;
							emptyCred = true;
							break;
						}
					}
					Long sccmIdInRequest = 0L;
					Long credIdFromReq = null;
					if (request.getParameterMap().containsKey("sccmid")) {
						sccmIdInRequest = Long.parseLong(request.getParameter("sccmid"));
					}
					// Under MSP, an existing configuration's stored CREDENTIALID takes precedence
					// over the submitted one in the local credId. credId then reaches the final
					// else below, so addObject still receives the submitted value; the local copy
					// serves only the site check.
					if (ServiceDeskUtil.isMSPLicense() && propertyName.equals("credId")) {
						if (request.getParameter("sccmid") != null) {
							sccmIdInRequest = Long.parseLong(request.getParameter("sccmid"));
							SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
							sql.addSelectColumn(new Column("SCCMConfigInfo", "*"));
							Criteria selectCriteria = new Criteria(new Column("SCCMConfigInfo", "SCCMID"), sccmIdInRequest, Criteria.EQUAL);
							sql.setCriteria(selectCriteria);
							DataObject dataObject = ResourcesUtil.getInstance().get("SCCMConfigInfo", selectCriteria);
							Row row = dataObject.getRow("SCCMConfigInfo");
							credIdFromReq = (Long) row.get("CREDENTIALID");
						}
						if (credIdFromReq != null) {
							credId = credIdFromReq.toString();
						} else {
							credId = propertyValue;
						}
					} else if (!(ServiceDeskUtil.isMSPLicense() && propertyName.equals("siteId"))) {
						addObject.put(propertyName, propertyValue);
						continue;
					}
					
					// Under MSP a site is accepted only when the credential's account mapping
					// matches the site's account. This relies on the credId pair coming before
					// siteId in the array; otherwise credId is still empty when the mapping is
					// looked up.
					if (propertyName.equals("siteId")) {
						Long accId = MSPFactory.getAccountUtil().getAccountForSite(Long.valueOf(propertyValue));
						SelectQueryImpl mappingQuery = new SelectQueryImpl(Table.getTable("CREDENTIALSACCOUNTMAPPING"));
						mappingQuery.addSelectColumn(new Column("CREDENTIALSACCOUNTMAPPING", "*"));
						Criteria mappingCriteria = new Criteria(new Column("CREDENTIALSACCOUNTMAPPING", "CREDENTIALID"), credId, Criteria.EQUAL);
						mappingQuery.setCriteria(mappingCriteria);
						DataObject mappingDO = ResourcesUtil.getInstance().get("CREDENTIALSACCOUNTMAPPING", mappingCriteria);
						Row mappingRow = mappingDO.getRow("CREDENTIALSACCOUNTMAPPING");
						String accountIdForSelectedCredential = mappingRow.get("ACCOUNTID").toString();
						// The account ids are compared as strings, so account 5 on both sides
						// passes as "5".equals("5").
						if (accountIdForSelectedCredential.equals(String.valueOf(accId))) {
							addObject.put(propertyName, propertyValue);
						} else {
							logger.log(Level.SEVERE, "Account and Credential does not match");
							validData = false;
							emptyCred = true;
							break;
						}
					} else {
						addObject.put(propertyName, propertyValue);
					}
				}
			}
			if (validData) {
				// A non-empty sccmid selects update and is passed along as sccmId; a missing or
				// empty one selects add.
				if (sccmId != null && !"".equals(sccmId)) {
					addObject.put("sccmId", sccmId);
					sccmDO = SCCMUtil.updateSCCMSettings(addObject);
					jsonObj.put("ACTION", "UPDATE");
				} else {
					sccmDO = SCCMUtil.addSCCMSettings(addObject);
					jsonObj.put("ACTION", "ADD");
				}
				// Success is judged only by whether the returned DataObject holds an
				// SCCMConfigInfo table, and the final id and name are read from it.
				if (sccmDO != null && sccmDO.containsTable("SCCMConfigInfo")) {
					jsonObj.put("status", "SUCCESS");
					Long sccmFinalId = (Long) sccmDO.getFirstValue("SCCMConfigInfo", "SCCMID");
					String sccmName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "NAME");
					jsonObj.put("SCCMID", sccmFinalId);
					jsonObj.put("SCCMNAME", sccmName);
					String testNow = "";
					if (request.getParameter("testNow") != null) {
						testNow = request.getParameter("testNow");
					}
					// The optional test runs against the configuration just saved; its result goes
					// only to TESTNOW and never changes status.
					if (testNow.equals("true")) {
						try {
							Properties prop = SCCMUtil.getSCCMConnectionDetails(sccmFinalId);
							DBConnectorUtil sccmConn = new DBConnectorUtil(prop, false);
							if (sccmConn.testConnection()) {
								jsonObj.put("TESTNOW", "SUCCESS");
							} else {
								jsonObj.put("TESTNOW", "FAILURE");
							}
						} catch (Exception e) {
							jsonObj.put("TESTNOW", "FAILURE");
						}
					}
				} else {
					jsonObj.put("status", "FAILED");
				}
			} else {
				// emptyCred covers both a missing credential and an MSP account mismatch, and
				// either gives STATUS FAILURE with ISLINUX TRUE.
				if (emptyCred) {
					jsonObj.put("STATUS", "FAILURE");
					jsonObj.put("ISLINUX", "TRUE");
				} else {
					jsonObj.put("status", "FAILED");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			jsonObj.put("status", "FAILED");
			// Only the exception's cause is reported, and that may be null when the exception has
			// none.
			jsonObj.put("message", e.getCause());
		}
		pout.print(jsonObj.toString());
		pout.close();
	}
}
