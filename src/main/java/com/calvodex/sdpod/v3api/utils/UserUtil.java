/*
 * Reacts to user lifecycle events (add, update, portal join and leave, pre-delete and delete) by
 * passing each one to dependent subsystems. These are the search index queue, the service desk
 * bridge loaded by reflection, two-factor enrollment handling, integration key ownership,
 * telephony, O365 cleanup and asset booking cancellation. Every public method wraps its work in
 * try/catch blocks that log and swallow failures, so callers never see a subsystem error. Many
 * steps run only when isServiceDeskBuild returns true. Callers reach the methods through the
 * shared instance that getInstance returns.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserUtil {

    private static Logger logger = Logger.getLogger(UserUtil.class.getName());

    /**
     * Holds the shared instance, created on the first getInstance call and returned unchanged on
     * every later call.
     */
    private static UserUtil util = null;

    /**
     * The logger is assigned with the class, so the instance methods have it whichever thread
     * creates the first instance.
     */
    public static UserUtil getInstance() throws Exception {
        if (util == null) {
            util = new UserUtil();
            logger = Logger.getLogger(UserUtil.class.getName());
        }
        return util;
    }

    /**
     * Handles application-wide deletion of a batch of users. In a service desk build, the bridge
     * receives the whole ID array in one call, then each ID gets telephony cleanup, account cache
     * removal and a delete record queued for the search index. O365 cleanup and booking
     * cancellation run in every build. One exception anywhere skips all remaining steps, including
     * the ones for later users.
     */
    public void deleteUserFromApplication(Long[] userIDs) {
        try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.handleEntityDelete("user", userIDs);
                for (Long userId : userIDs) {
                    sdpBridge.handleUserDeleteForTelephony(userId);
                    MDHUsers.getInstance().removeAccountIdCache(userId);
                }

                // The operation and module keys are re-put with the same values on each pass, so
                // only primary_key_id changes from one queued record to the next.
                JSONObject json = new JSONObject();
                int noOfUsers = userIDs.length;
                for (int i = 0; i < noOfUsers; i++) {
                    Long userId = userIDs[i];
                    json.put("primary_key_id", userId);
                    json.put("operation", "delete");
                    json.put("module", "User");
                    LuceneIndexUtil.getInstance().addRecordForIndexing(json);
                }
            }
            // Sits outside the service desk check, so O365 cleanup is attempted in every build.
            O365Util.getInstance().deleteO365User(userIDs);

            // Bookings are cancelled for every pair of cached helpdesk row and user. For example,
            // 3 HelpDeskDetails rows and 2 user IDs give 6 cancelAllUserBookings calls.
            DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long helpDeskID = (Long) row.get("ID");
                for (int i = 0; i < userIDs.length; i++) {
                    Long userId = userIDs[i];
                    AssetBookingUtil.getInstance().cancelAllUserBookings(userId, helpDeskID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception while deleting user common data : " + e.getMessage());
        }
    }

    /**
     * Only removes approver clarifications for the given IDs, passing null as the second argument.
     * A failure is logged at INFO level with the exception as the message parameter.
     */
    public void deleteUser(String[] userIDs) {
        try {
            MultiLevelApprovalUtil.getInstance().deleteApproverClarifications(userIDs, null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting clarifications in user delete :: {0}", e);
        }
    }

    /**
     * Handles removal of users from the current portal. Each ID has integration key ownership
     * changed with the flag false, whereas beforeDeleteUserFromApp passes true. In a service desk
     * build, each ID also gets a search index delete record and booking cancellation. A
     * non-numeric ID throws NumberFormatException, which the outer catch logs, so that ID and all
     * IDs after it are left unprocessed.
     */
    public void deleteUserFromPortal(String[] userIDs) {
        try {
            logger.log(Level.INFO, "deleteUserFromPortal Method invoked for common portal specific delete");
            for (String id : userIDs) {

                // new Long(id) and the later Long.valueOf(id) calls parse the same string to the
                // same numeric value.
                Long userId = new Long(id);

                IntegrationKeyUtil.getInstance().changeIntegrationKeyOwnership(Long.valueOf(id), false);

                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    JSONObject json = new JSONObject();
                    json.put("primary_key_id", userId);
                    json.put("operation", "delete");
                    json.put("module", "User");
                    LuceneIndexUtil.getInstance().addRecordForIndexing(json);
                }

                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    // Bookings are cancelled only in the helpdesk that MDHThreadLocal holds for
                    // the current thread, unlike deleteUserFromApplication, which covers every
                    // cached helpdesk.
                    AssetBookingUtil.getInstance().cancelAllUserBookings(Long.valueOf(id), MDHThreadLocal.getHelpdesk());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception while deleting portal data : " + e.getMessage());
        }
    }

    /**
     * Queues an index insert record that carries helpdesk_id, a key the addUser record does not
     * include. The log line is written only if queuing does not throw.
     */
    public void addUserToPortal(Long userId, Long helpdeskId) {
        try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                JSONObject json = new JSONObject();
                json.put("primary_key_id", userId);
                json.put("operation", "insert");
                json.put("module", "User");
                json.put("helpdesk_id", helpdeskId);
                LuceneIndexUtil.getInstance().addRecordForIndexing(json);
            }
            logger.log(Level.INFO, "addUserToPortal Method invoked when a user is added to portal.");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception while adding portal data : " + e.getMessage());
        }
    }

    /**
     * The bridge receives a create event with null as the old bean, followed by an index insert
     * record. Both run only in a service desk build. The throws clause is never exercised by the
     * body, because the catch swallows every exception.
     */
    public void addUser(EntityBeanObject newBean, String entityName, Long userID) throws Exception {

        try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                logger.log(Level.INFO, "addUser Method invoked for user add");
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.handleEntityForIntegration("create", userID, null, newBean);

                JSONObject json = new JSONObject();
                json.put("primary_key_id", userID);
                json.put("operation", "insert");
                json.put("module", "User");
                LuceneIndexUtil.getInstance().addRecordForIndexing(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception while adding user data : " + e.getMessage());
        }

    }

    /**
     * Runs six independent try blocks in sequence, so a failure in one is logged and the later
     * blocks still run. The blocks cover account cache, two-factor data with indexing, bridge
     * integration with telephony, integration keys, channel ownership and bookings.
     */
    public void updateUser(EntityBeanObject newBean, EntityBeanObject oldBean, String entityName, Long userID) throws Exception {
        try {
            if (newBean != null && oldBean != null) {
                // The account ID cache is cleared only when login_name changes from
                // JSONObject.NULL to any other value, that is, when the user gains a login. The
                // check is a reference comparison against the NULL singleton.
                if (newBean.get("login_name") != JSONObject.NULL && oldBean.get("login_name") == JSONObject.NULL) {
                    MDHUsers.getInstance().removeAccountIdCache(userID);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while removing Accound Id from Cache : " + e.getMessage());
            e.printStackTrace();
        }

        try {
            // The old and new login name, domain and email are passed together, with the user ID
            // taken from the old bean's id rather than the userID parameter. A null bean throws
            // here, and this block's catch handles it.
            JSONObject tfaArguments = new JSONObject();
            tfaArguments.put("loginName", newBean.get("login_name"));
            tfaArguments.put("oldLoginName", oldBean.get("login_name"));
            tfaArguments.put("domainName", newBean.get("domain"));
            tfaArguments.put("oldDomainName", oldBean.get("domain"));
            tfaArguments.put("oldEmailID", oldBean.get("email_id"));
            tfaArguments.put("newEmailID", newBean.get("email_id"));
            tfaArguments.put("userID", oldBean.get("id"));
            SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userUpdate", tfaArguments);

            // An update is queued to the index with operation "insert", the same value addUser
            // uses.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                JSONObject json = new JSONObject();
                json.put("primary_key_id", userID);
                json.put("operation", "insert");
                json.put("module", "User");
                LuceneIndexUtil.getInstance().addRecordForIndexing(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception while updating user data : " + e.getMessage());
        }

        try {

            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                // The action is "update" unless entityName is exactly "changes_as_user", in which
                // case that name itself becomes the action passed to the bridge.
                String action = "update";
                if (entityName.equals("changes_as_user")) {
                    action = entityName;
                }
                logger.log(Level.INFO, "updateUser Method invoked for user update");
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.handleEntityForIntegration(action, userID, oldBean, newBean);

                JSONObject json = new JSONObject();
                json.put("primary_key_id", userID);
                json.put("operation", "insert");
                json.put("module", "User");
                LuceneIndexUtil.getInstance().addRecordForIndexing(json);

                // Deregistration happens only when enable_telephony goes from true in the old bean
                // to false in the new one, and it uses the old bean's sip_user value.
                if (!newBean.getBoolean("enable_telephony") && oldBean.getBoolean("enable_telephony")) {
                    /*Telephony call for deregistering user*/
                    sdpBridge.deregisterExtension(oldBean.getString("sip_user"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception while updating user data : " + e.getMessage());
        }
        try {
            //this is used for changing integration key for a user
            IntegrationKeyUtil.getInstance().changeIntegrationKeyOwnershipForUpdate(userID, oldBean, newBean, entityName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while changing integration key ownership ::: " + e.getMessage());
            e.printStackTrace();
        }
        try {
            //transfers channels ownership for the change_as_user entity
            if (entityName.equals("change_as_user")) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.handleUserChannels(entityName, userID, oldBean, newBean);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while handling user channels ownership ::: " + e.getMessage());
            e.printStackTrace();
        }
        try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                // Bookings are cancelled when exactly one bean has a department, or when both do
                // and the site IDs differ. For example, old site 5 and new site 7 cancel, while 5
                // and 5 do not. An old department without a site object and a new one with site 5
                // give null against 5, which cancels. optLong yields 0 for a site object with no
                // id, so that case compares as 0 rather than null.
                boolean cancelBooking = false;
                if ((newBean.has("department") && !oldBean.has("department")) || (!newBean.has("department") && oldBean.has("department"))) {
                    cancelBooking = true;
                }
                if (newBean.has("department") && oldBean.has("department")) {
                    JSONObject newDeptJSON = newBean.optJSONObject("department");
                    JSONObject oldDeptJSON = oldBean.optJSONObject("department");
                    Long oldSiteId = null;
                    Long newSiteId = null;
                    if (newDeptJSON != null) {
                        JSONObject newSiteJSON = newDeptJSON.optJSONObject("site");
                        if (newSiteJSON != null) {
                            newSiteId = newSiteJSON.optLong("id");
                        }
                    }
                    if (oldDeptJSON != null) {
                        JSONObject oldSiteJSON = oldDeptJSON.optJSONObject("site");
                        if (oldSiteJSON != null) {
                            oldSiteId = oldSiteJSON.optLong("id");
                        }
                    }
                    if ((oldSiteId == null && newSiteId != null) || (oldSiteId != null && newSiteId == null) || (oldSiteId != null && newSiteId != null && !oldSiteId.equals(newSiteId))) {
                        cancelBooking = true;
                    }

                }
                if (cancelBooking) {
                    DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
                    Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long helpDeskID = (Long) row.get("ID");
                        // Uses newBean.getId() rather than the userID parameter, and cancels
                        // bookings in every cached helpdesk.
                        AssetBookingUtil.getInstance().cancelAllUserBookings(newBean.getId(), helpDeskID);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while canceling the user bookings ::: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends a "userDelete" two-factor event keyed by delUserID, then changes integration key
     * ownership with the flag true and handles contact collection cleanup. The two try blocks are
     * independent. An integration key failure, however, skips the contact collection call because
     * both sit in the same block.
     */
    public void beforeDeleteUserFromApp(Long userID) {
        try {
            logger.log(Level.INFO, "beforeDeleteUserFromApp Method invoked for before user delete from application");
            JSONObject tfaArguments = new JSONObject();

            tfaArguments.put("delUserID", userID);
            SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userDelete", tfaArguments);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "File : UserUtil.java. Exception before deleting user from application : " + e.getMessage());
        }

        try {
            //this is used for changing integration key for a user
            IntegrationKeyUtil.getInstance().changeIntegrationKeyOwnership(userID, true);
            ServiceDeskUtil.getInstance().handleUserDeleteForContactCollection(userID);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while changing integration key ownership ::: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
