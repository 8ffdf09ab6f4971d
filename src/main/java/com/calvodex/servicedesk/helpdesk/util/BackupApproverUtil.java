/*
 * Manages backup approvers for purchase approvals. It caches the ids of active purchase approvers,
 * queries BackupApproverDetails for assignments that clash with a proposed one or are active now,
 * and re-sends pending purchase order and purchase request approval notifications for an approver.
 * It also builds and sends notification mails with placeholder substitution. Callers reach the
 * methods through the shared singleton from getInstance. Several methods switch the MDHThreadLocal
 * helpdesk (and sometimes user) id for the work they do and put it back in a finally block.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupApproverUtil {

    /**
     * Set on the first getInstance call and returned on every later call.
     */
    private static BackupApproverUtil backupApprUtil = null;
    private static Logger logger = Logger.getLogger(BackupApproverUtil.class.getName());

    /**
     * Passed as the dependency tables when the approver list is stored in CacheUtil under
     * ALL_APPROVERS_LIST.
     */
    public static ArrayList<String> tablesForApproverCache = new ArrayList();

    static {
        tablesForApproverCache.add("SDUser");
        tablesForApproverCache.add("POApproverDetails");
    }

    /**
     * Prefers the class registered with ServiceDeskUtil under BACKUP_APPR_UTIL, cast to this type,
     * so a registered subtype can take over every method. It falls back to a plain instance when
     * nothing is registered.
     */
    public static BackupApproverUtil getInstance() throws Exception {
        if(backupApprUtil == null){
            backupApprUtil = (BackupApproverUtil)ServiceDeskUtil.getUtilClassInstance("BACKUP_APPR_UTIL", null);
            if(backupApprUtil == null){
                backupApprUtil = new BackupApproverUtil();
            }
        }
        return backupApprUtil;
    }

    public ArrayList getAllApproversList() throws Exception {
        // A null from the cache means a miss. The list is then rebuilt from the database and
        // stored, even when it is empty.
        ArrayList approversList = (ArrayList) CacheUtil.getFromCache("ALL_APPROVERS_LIST");
        if(approversList == null) {
            approversList = getApproversList();
            CacheUtil.addToCache("ALL_APPROVERS_LIST", approversList, tablesForApproverCache);
        }
        return approversList;
    }
    public ArrayList getApproversList() throws Exception{

        ArrayList approversList = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
        // The inner join drops approver rows whose APPROVER id has no matching SDUser USERID.
        Join joinWithSDUsers = new Join("POApproverDetails", "SDUser", new String[]{"APPROVER"}, new String[]{"USERID"}, Join.INNER_JOIN);
        sq.addJoin(joinWithSDUsers);
        sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
        Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL, false);
        // An approver counts only when the user STATUS is ACTIVE and the POApproverDetails
        // APPROVERSTATUS flag is true.
        activerUserCri = activerUserCri.and(new Criteria(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), true, Criteria.EQUAL, false));
        sq.setCriteria(activerUserCri);
        DataObject purchaseApproversDO = ResourcesUtil.getInstance().get(sq);
        Iterator purchaseApprIter = purchaseApproversDO.getRows("POApproverDetails");
        while (purchaseApprIter.hasNext()) {
            Row row = (Row) purchaseApprIter.next();
            // Collects Long ids, so isApprover must be given a Long for contains to match.
            approversList.add((Long) row.get("APPROVER"));
        }
        return approversList;
    }

    /**
     * Returns existing assignments that clash with a proposed one covering from..to for userId
     * with backupApproverId as backup.
     */
    public DataObject getBackupApproverDO(Long from, Long to, Long userId, Long backupApproverId, Long configId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        // A clash involves rows where the user is already away (USER_ID = userId), where the
        // proposed backup is away (USER_ID = backupApproverId), or where the user is backup for
        // someone else (BACKUP_APPROVERID = userId).
        Criteria userCri = new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), userId, Criteria.EQUAL);
        userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), backupApproverId, Criteria.EQUAL));
        userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_APPROVERID"), userId, Criteria.EQUAL));

        // The three date criteria together match every existing range [F,T] that overlaps
        // [from,to]: F..T contains from, F..T contains to, or F..T lies inside from..to. Example
        // with new 15–25: existing 10–20 is matched by the first, existing 20–30 by the second,
        // and existing 16–18 by the third.
        Criteria fromCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), from, Criteria.LESS_EQUAL);
        fromCri = fromCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), from, Criteria.GREATER_EQUAL));
        Criteria toCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), to, Criteria.LESS_EQUAL);
        toCri = toCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), to, Criteria.GREATER_EQUAL));

        Criteria fromToCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), from, Criteria.GREATER_EQUAL);
        fromToCri = fromToCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), to, Criteria.LESS_EQUAL));
        // Excludes the configuration being edited, so updating one assignment does not report a
        // clash with itself.
        if(configId != null) {
            userCri = userCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), configId, Criteria.NOT_EQUAL));
        }
        userCri = userCri.and(fromCri.or(toCri).or(fromToCri));
        sq.setCriteria(userCri);
        sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
        return ResourcesUtil.getInstance().get(sq);
    }

    public boolean isApprover(Long userID) throws Exception {
        ArrayList approversList = getAllApproversList();
        // A null list is treated as "everyone is an approver" and returns true. Otherwise the
        // result is plain membership.
        if(approversList != null) {
            if (!approversList.contains(userID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the backup of an assignment whose FROM_DATE..TO_DATE range includes the current
     * time, inclusive at both ends. If several rows match, the first row's backup is used. Returns
     * null when no assignment is active.
     */
    public Long getBackupApproverID(Long userid) throws Exception{
        Long backupUserId = null;
        Long time = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), userid, Criteria.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), time, Criteria.LESS_EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), time, Criteria.GREATER_EQUAL));
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (!dob.isEmpty()) {
            Row backupUserRow = dob.getFirstRow("BackupApproverDetails");
            backupUserId = (Long) backupUserRow.get("BACKUP_APPROVERID");
        }
        return backupUserId;
    }

    /**
     * Admins, site admins and coordinators always see the page. For anyone else it depends on
     * whether userID is an approver.
     */
    public boolean showConfigPage(Long userID) throws Exception{
        if(userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        // The role checks go through ServiceDeskUtil's own user context, not the userID argument.
        // That argument only affects the isApprover branch.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
            return true;
        } else {
            return isApprover(userID);
        }
    }

    /**
     * Handles assignments that asked for pending approvals to be moved, have not been moved yet,
     * and are active at the current time.
     */
    public void movePendingApprovals() throws Exception{
        Long time = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails","MOVE_PENDING_APPROVALS"), true, Criteria.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails","IS_PENDING_MOVED"), false, Criteria.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), time, Criteria.LESS_EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), time, Criteria.GREATER_EQUAL));
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("BackupApproverDetails","*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if(!dob.isEmpty()){
            Iterator iter = dob.getRows("BackupApproverDetails");
            while (iter.hasNext()){
                Row row = (Row)iter.next();
                Long apprId = (Long)row.get("USER_ID");
                // USER_ID is the approver who is away. Their pending approvals are processed
                // before the row is flagged.
                moveApprovalToBackupUser(apprId);
                row.set("IS_PENDING_MOVED", true);
                dob.updateRow(row);
            }
            // All flag changes are written together after the loop. If any move throws, no row's
            // IS_PENDING_MOVED change is saved.
            DataAccessUtil.getInstance().update(dob);
        }
    }

    /**
     * Runs two passes, first pending purchase order approvals and then pending purchase request
     * approvals for apprId. In each pass it calls the purchase notification APIs with the approval
     * level and apprId.
     */
    public void moveApprovalToBackupUser(Long apprId) throws Exception {
        DataObject poApprovals = new PurchaseRepository().getPendingPOApprovals(apprId);
        //A user can belongs to more than one help desk so resetting MDH thread local value
        Iterator poIter = poApprovals.getRows("ApprovalDetails");
        // Saved so it can be restored after each pass switches the helpdesk to the purchase
        // order's own HELPDESKID.
        Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            while (poIter.hasNext()) {
                Row approvalRow = (Row) poIter.next();
                Row poLevelRow = poApprovals.getRow("Purchase_ApprovalLevel", approvalRow);
                // Approval rows without a linked Purchase_ApprovalLevel row are skipped.
                if (poLevelRow != null) {
                    Long poID = (Long) poLevelRow.get("EntityID");
                    String emailId = ServiceDeskUtil.getInstance().getUserEMailID(apprId);
                    Row levelRow = poApprovals.getRow("ApprovalLevel", poLevelRow);
                    // The level is stored as an Integer and widened to Long for the send API.
                    Long approvalLevel = new Long(((Integer) levelRow.get("level")).intValue());
                    MDHThreadLocal.setHelpdeskId(poApprovals.getRow("PurchaseOrder", poLevelRow).getLong("HELPDESKID"));
                    // Sent as the system user, with the approver's email, the Pending Approval
                    // status and apprId as the approver.
                    POUtil.getInstance().sendTOApprove(poID, "Pending Approval", null, ServiceDeskUtil.getInstance().getSystemUser(), "", emailId, null, ServiceDeskUtil.getInstance().getScheme(), true, approvalLevel, "sendApprovalNotification", apprId);
                }
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }

        DataObject purchaseApprovals = new PurchaseRepository().getPendingPurchaseApprovals(apprId);
        Iterator purchaseIter = purchaseApprovals.getRows("ApprovalDetails");
        //A user can belongs to more than one help desk so resetting MDH thread local value
        currHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            while (purchaseIter.hasNext()) {
                Row approvalRow = (Row) purchaseIter.next();
                Row prLevelRow = purchaseApprovals.getRow("PR_ApprovalLevel", approvalRow);
                // Unlike the purchase order pass, there is no null check on the level row here.
                Long prID = (Long) prLevelRow.get("EntityID");
                Row levelRow = purchaseApprovals.getRow("ApprovalLevel", prLevelRow);
                Long approvalLevel = new Long(((Integer) levelRow.get("level")).intValue());
                // The form carries everything sendApprovalNotification needs: module, level,
                // request id, mail flag and the approver's email.
                PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                formObj.setModule("sendApprovalNotification");
                formObj.setApprovalLevel(approvalLevel);
                formObj.setRequestId(prID);
                formObj.setEnableMailNotify(true);
                formObj.setMailIds(ServiceDeskUtil.getInstance().getUserEMailID(apprId));
                MDHThreadLocal.setHelpdeskId(purchaseApprovals.getRow("PurchaseRequest", prLevelRow).getLong("HELPDESKID"));
                new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj, "Pending Approval", apprId);
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }
    }

    /**
     * Moves pending approvals immediately only when the assignment starts today or earlier. Later
     * starts are left for movePendingApprovals, which picks up rows once their range covers the
     * current time.
     */
    public void movePendingIfRequired(Long configId, Long approverId, Long fromTime) throws Exception {
        Calendar today = new GregorianCalendar();
        // Sets the calendar to 23:59:59.999 of the current day in the JVM's default time zone.
        // Example: a fromTime of 10:00 today moves now, while 00:00 tomorrow does not.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 23, 59, 59);
        today.set(Calendar.MILLISECOND, 999);
        Long todayEndInLong = today.getTime().getTime();
        if(fromTime <= todayEndInLong) {
            // Goes through getInstance, so a registered subtype's moveApprovalToBackupUser is
            // used.
            BackupApproverUtil.getInstance().moveApprovalToBackupUser(approverId);
            UpdateQueryImpl uql = new UpdateQueryImpl("BackupApproverDetails");
            Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), configId, Criteria.EQUAL);
            uql.setCriteria(cri);
            // Flags every row of this configuration so movePendingApprovals will not pick them up
            // again.
            uql.setUpdateColumn("IS_PENDING_MOVED", Boolean.TRUE);
            ResourcesUtil.getInstance().update(uql);
        }
    }
    /**
     * Mails the approver and the backup about a new assignment when the BackupApproverConfig
     * notification is enabled.
     */
    public void notifyUsersForBackupConfig(JSONObject backupUserInfo) throws Exception{
        DataObject dob = NotificationFactory.getInstance().getNotificationDetails("BackupApproverConfig");
        Row nRow = dob.getRow("NotificationContent");
        if((Boolean)nRow.get("ISENABLED"))
        {
            Long approverId = backupUserInfo.getJSONObject("user").getLong("id");
            Long backupApproverId = backupUserInfo.getJSONObject("backup_approver").getLong("id");
            String email = null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // The current user is left out as a recipient, and so are blank addresses. Example: if
            // the current user is the approver, only the backup is mailed.
            if(!approverId.equals(userId)) {
                String mailId = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
                if(mailId != null && !"".equals(mailId.trim())) {
                    email = mailId;
                }
            }
            if(!backupApproverId.equals(userId)) {
                String mailId = ServiceDeskUtil.getInstance().getUserEMailID(backupApproverId);
                if(mailId != null && !"".equals(mailId.trim())) {
                    // Joins both addresses with a comma, giving "a@x,b@y".
                    email = (email == null) ? mailId : email+","+mailId;
                }
            }
            // Nothing is sent when neither user has a usable address.
            if(email == null){
                return;
            }
            String subject = (String)nRow.get("SUBJECT");
            String description = (String)nRow.get("CONTENT");
            subject = replaceBackupConfigValues(subject, backupUserInfo);
            description = replaceBackupConfigValues(description, backupUserInfo);

            // Queues a one-time job when the job scheduler is running. Otherwise the mail is sent
            // synchronously.
            if(JobScheduler.isJobSchedulerRunning()) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", "BackUp_Approving");
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();

                jobInputObjectStore.addObject("email", email);
                jobInputObjectStore.addObject("subject", subject);
                jobInputObjectStore.addObject("description", description);

                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

            }else{
                NotificationFactory.getInstance().sendMailNotification(email, subject, description, null, "text/html");
            }

        }
    }

    /**
     * A null template yields an empty string, so callers can always run further replaceAll calls
     * on the result.
     */
    private String replaceBackupConfigValues(String message, JSONObject backupUserInfo) throws Exception{
        if(message == null){
            return "";
        }
        String value = null;
        if(message.contains("$FromDate"))
        {
            // FROM_DATE and TO_DATE values come from the "value" field of the from and to objects,
            // formatted by getDateAsString with "-".
            value = ServiceDeskUtil.getInstance().getDateAsString(backupUserInfo.getJSONObject("from").getLong("value"), "-");
            // quoteReplacement stops "$" or "\" in the substituted text from being read as group
            // references by replaceAll.
            message = message.replaceAll("\\$FromDate" , Matcher.quoteReplacement(value));

        }
        if(message.contains("$ToDate"))
        {
            value = ServiceDeskUtil.getInstance().getDateAsString(backupUserInfo.getJSONObject("to").getLong("value"), "-");
            message = message.replaceAll("\\$ToDate" , Matcher.quoteReplacement(value));

        }
        if(message.contains("$Approver"))
        {
            value = ServiceDeskUtil.getInstance().getUserName(backupUserInfo.getJSONObject("user").getLong("id"));
            message = message.replaceAll("\\$Approver" , Matcher.quoteReplacement(value));
        }
        if(message.contains("$BackupApprover"))
        {
            value = ServiceDeskUtil.getInstance().getUserName(backupUserInfo.getJSONObject("backup_approver").getLong("id"));
            message = message.replaceAll("\\$BackupApprover" , Matcher.quoteReplacement(value));
        }
        String comments = "";
        // A missing or JSON-null comments field becomes an empty string, so $Comments is still
        // removed.
        if(backupUserInfo.has("comments") && !backupUserInfo.isNull("comments")){
            comments = backupUserInfo.getString("comments");
        }
        if(message.contains("$Comments")){
            message = message.replaceAll("\\$Comments" , Matcher.quoteReplacement(comments));
        }
        return message;
    }

    /**
     * Sends notifications to Original Approval when backup approver/Approver1 is taking some action on approvals
    **/
    public void notifyOriginalApprover(Long approverId, Long backupApproverId, String module, Long id, boolean forApprovalAction, boolean action) throws Exception{
        // Picks the template by forApprovalAction: BackupApproverAction when an action was taken,
        // ApprovalSendToBackupApprover when an approval was sent to the backup.
        DataObject dob = null;
        if(forApprovalAction) {
            dob = NotificationFactory.getInstance().getNotificationDetails("BackupApproverAction");
        }else{
            dob = NotificationFactory.getInstance().getNotificationDetails("ApprovalSendToBackupApprover");
        }

        Row nRow = dob.getRow("NotificationContent");
        if((Boolean)nRow.get("ISENABLED"))
        {
            String subject = (String)nRow.get("SUBJECT");
            String description = (String)nRow.get("CONTENT");
            subject = replaceBackupApprover(subject, backupApproverId, module, id, action);
            description = replaceBackupApprover(description, backupApproverId, module, id, action);
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            String email = sdUtil.getUserEMailID(approverId);
            String approverName = sdUtil.getUserName(approverId);
            // $ApproverName is filled in the body only, not the subject.
            description = description.replaceAll("\\$ApproverName" , Matcher.quoteReplacement(approverName));
            // Substitution happens first. Without an address for the approver, nothing is sent.
            if(email == null || "".equals(email.trim())) {
                return;
            }
            try {
                if (JobScheduler.isJobSchedulerRunning()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ENTITY_NAME", "BackUp_Approving");
                    JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();

                    jobInputObjectStore.addObject("email", email);
                    jobInputObjectStore.addObject("subject", subject);
                    jobInputObjectStore.addObject("description", description);
                    // Unlike the configuration mail, this job also carries the helpdesk id of the
                    // module entity, taken from getPortalId.
                    jobInputObjectStore.addObject("helpdeskId", MultiLevelApprovalUtil.getInstance().getPortalId(module, id));

                    JobInput jobInput = new JobInput(jsonObject);
                    JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

                }else {
                    NotificationFactory.getInstance().sendMailNotification(email, subject, description, null, "text/html");
                }
            }catch (Exception ex){
                ex.printStackTrace();
                String failedMsg = "Failed to send notification to "+email+" for "+ (forApprovalAction? "backup approver action taken":"approval send to backup approver") +" due to "+ex.getCause();
                sdUtil.populateSystemLog("Request", "Approval", "Failed to notify approver", failedMsg, 1, 1);
            }
        }
    }
    /**
     * A null template yields an empty string. The action flag maps to Approved or Rejected.
     */
    private String replaceBackupApprover(String message, Long backupApproverId, String module, Long id, boolean action) throws Exception{
        if(message == null){
            return "";
        }
        String value = null;
        if(message.contains("$BackupApprover"))
        {
            value = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
            message = message.replaceAll("\\$BackupApprover" , Matcher.quoteReplacement(value));
        }
        if(message.contains("$ApprovalAction"))
        {
            if(action) {
                value = "Approved";
            }else {
                value = "Rejected";
            }
            message = message.replaceAll("\\$ApprovalAction" , Matcher.quoteReplacement(value));
        }
        if(message.contains("$Link")) {
            value = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "";
            if ("Request".equalsIgnoreCase(module)) {
                value = value + "/WorkOrder.do?woMode=viewWO&woID=" + id;
            } else if ("Change".equalsIgnoreCase(module)) {
                value = value + "/ui/changes?entity_id=" + id + "&mode=detail";
            } else if ("PO".equals(module)) {
                value = value + "/PurchaseOrder.do?module=view&poID=" + id;
            } else if ("release".equals(module)) {
                value = value + "/ui/releases?entity_id=" + id + "&mode=detail";
            } else
                value = value + "/PurchaseOrderList.do";

            String url = value;
            try {
                // With HTML notifications, a bare $Link becomes an anchor. If reading that setting
                // fails, the error is logged and the plain URL is kept.
                if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {

                    url = "<a href='"+value+"'>"+value+"</a>";
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
            }
            // Template attributes of the form href="$Link" are rewritten to the plain URL first,
            // so the second replacement does not put an anchor inside an attribute.
            message = RegExUtils.replaceAll(message, "href=\"\\$Link\"" , Matcher.quoteReplacement("href='"+value+"'"));
            message = RegExUtils.replaceAll(message, "\\$Link" , Matcher.quoteReplacement(url));
        }
        if(message.contains("$ModuleDetails")) {
            // The label comes from the resource bundle for the backup approver's locale and is
            // joined with the id. Example: the request label, then "-42".
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(backupApproverId));
            if ("Request".equalsIgnoreCase(module)) {
                value = bnd.getString("sdp.requests.common.requestid");
            } else if ("Change".equalsIgnoreCase(module)) {
                value = bnd.getString("sdp.change.changeId");
            } else if ("PO".equals(module)) {
                value = bnd.getString("common.newpo");
            } else if ("release".equals(module)) {
                value = bnd.getString("common.release");
            } else {
                value = bnd.getString("common.purchase.request");
            }
            value = value +"-"+id;
            message = message.replaceAll("\\$ModuleDetails", Matcher.quoteReplacement(value));
        }
        return message;
    }

    /**
     * For users who are backups, drops assignments that have not started and cuts short those in
     * progress. Example with now = 100: a row 150–200 is deleted, a row 50–200 gets TO_DATE 100,
     * and a row 20–80 is untouched.
     */
    public void updateBackupApprovalForDeletedUsers(Long[] userIds) throws Exception{
        Long currentTime = System.currentTimeMillis();
        // Matches rows where any of the given users is the backup approver.
        Criteria userCriteria = new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_APPROVERID"),userIds, Criteria.IN);
        Criteria deleteCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"), currentTime, Criteria.GREATER_EQUAL);
        ResourcesUtil.getInstance().delete(userCriteria.and(deleteCri));

        // Both bounds are strict, so a row with FROM_DATE or TO_DATE exactly equal to now is not
        // cut.
        Criteria updateCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"),currentTime, Criteria.LESS_THAN);
        updateCri = updateCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"), currentTime, Criteria.GREATER_THAN) );
        UpdateQuery uQuery = new UpdateQueryImpl("BackupApproverDetails");
        uQuery.setCriteria(userCriteria.and(updateCri));
        uQuery.setUpdateColumn("TO_DATE", currentTime);
        ResourcesUtil.getInstance().update(uQuery);
    }
    /**
     * Maps each approver id to the backup_approver JSON of an assignment active now.
     */
    public HashMap<Long,JSONObject> getApproverToBackupApproverMapAPI(APIRequest apiRequest, Long[] approverIds) throws Exception {
        Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
        Long currUserId = MDHThreadLocal.getUserId();
        try {
            // Clears the helpdesk and user ids and sets skip validation, so the list call is made
            // without the caller's helpdesk or user. The finally block restores the saved ids and
            // sets skip validation to false.
            MDHThreadLocal.setHelpdeskId(null);
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.setUserSkipValidation(true);
            JSONObject searchCriteria = new JSONObject();
            JSONArray children_criteria = new JSONArray();
            MultiLevelApprovalUtil mlaUtil = MultiLevelApprovalUtil.getInstance();
            Long time = System.currentTimeMillis();
            // With no ids, the start-time condition is the root criterion. With ids, the root
            // filters user.id and the start-time condition becomes a child. Both forms add the
            // end-time child.
            if(approverIds == null){
                searchCriteria = mlaUtil.getChildCriteria("from",time,"lt","AND");
            }
            else {
                searchCriteria = new JSONObject()
                        .put("field", "user.id")
                        .put("values", new JSONArray(approverIds))
                        .put("condition", "=");
                children_criteria.put(mlaUtil.getChildCriteria("from", time, "lt", "AND"));
            }
            children_criteria.put(mlaUtil.getChildCriteria("to",time,"gt","AND"));
            searchCriteria.put("children",children_criteria);
            JSONObject listInfo = new JSONObject();
            listInfo.put("search_criteria", searchCriteria);
            // Requests one page of 100 rows. No further pages are fetched.
            listInfo.put("row_count", 100);
            HashMap<Long,JSONObject> approverToBackupApproverMap = new HashMap<>();
            JSONArray allBackupApprovers = SDPAPIUtil.invokeListAPICall("backup_approver", listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("backup_approvers");
            for (int i = 0; i < allBackupApprovers.length(); i++) {
                Long approverId = allBackupApprovers.getJSONObject(i).optJSONObject("user").getLong("id");
                JSONObject backupApproverJSON = allBackupApprovers.getJSONObject(i).optJSONObject("backup_approver");
                // If an approver appears in several rows, the later row overwrites the earlier
                // one.
                approverToBackupApproverMap.put(approverId, backupApproverJSON);
            }

            return approverToBackupApproverMap;
        } finally {
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
            MDHThreadLocal.setUserId(currUserId);
            MDHThreadLocal.setUserSkipValidation(false);
        }

    }
    
    /**
     * Lists users for the given ids. An empty array sends no search criteria, so the list is
     * unfiltered apart from the row count.
     */
    public JSONArray getUsersBasedOnSite(APIRequest apiRequest, JSONArray userIdArr) throws Exception {
    	
    	JSONObject listInfo = new JSONObject();
    	JSONObject searchCriteria = new JSONObject();
    	
    	if (userIdArr.length() > 0) {
    		searchCriteria.put("field", "id");
    		searchCriteria.put("values", userIdArr);
    		searchCriteria.put("condition", "in");
    		searchCriteria.put("logical_operator", "and");
    		listInfo.put("search_criteria", searchCriteria);
    	}
    	
		listInfo.put("row_count", 100);
		JSONObject input = new JSONObject().put("list_info", listInfo);
		// Restricted access uses the /users path and "users" key. Otherwise it uses
		// /backup_approvers/user and the "user" key.
		String reqPath = ServiceDeskUtil.getInstance().isRestrictedAccess() ? "/users" : "/backup_approvers/user";
		String userConstant = ServiceDeskUtil.getInstance().isRestrictedAccess() ? "users" : "user";
		APIRequest usersApi = SDPAPIUtil.invokeConvenienceOperation("user", null, reqPath, EntityOperation.GET, input, apiRequest.userId, "allowed_values", null, false, false, false, false, null,false);
		// On failure the result is read from the request's own er. If the expected key is absent,
		// org.json's getJSONArray throws a JSONException.
		JSONObject resultJson = SDPAPIUtil.isAPICallSuccessfull(usersApi)?usersApi.result.er.getResultJSON(EntityOperation.GET): usersApi.er.getResultJSON(EntityOperation.GET);
		return resultJson.getJSONArray(userConstant);
    }

}
