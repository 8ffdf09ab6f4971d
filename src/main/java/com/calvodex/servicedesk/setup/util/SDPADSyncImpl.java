/*
 * Mirrors Active Directory organizational units and users into the help desk's own tables and
 * reports each domain's import result, by overriding the framework sync callbacks. The
 * domain-level initialize and the object-level initialize fill fields such as domainId,
 * domainName, objectType, isFullSync, baseDN and the counters, and addRow, handleDeletedObjects
 * and postNativeUpdation all read them, so one instance must finish one domain and object type
 * before starting another. OUs are upserted by GUID and, in delta sync, linked to their parent
 * row. OUs gone from AD are found either by marking rows on IS_DELETED and sweeping the ones never
 * seen again (full sync) or by searching AD for objects deleted since the last USN (delta sync).
 * Users are passed to ADUtil, tallied by outcome, and their manager links are applied in one batch
 * once the import ends.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSADSyncImpl;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPADSyncImpl extends ADSADSyncImpl {
    private static Logger logger = Logger.getLogger(SDPADSyncImpl.class.getName());
    /**
     * Type of the current pass, set by the object-level initialize; "organizationalUnit" takes the
     * OU path, "user" counts as an OU-based user import, and any other value starting with "user"
     * counts as a group-based import.
     */
    private String objectType = null;
    /**
     * Resolved from cache only while still null, so it is looked up once per instance; it is
     * stored on each OU row and limits every IS_DELETED update to this domain.
     */
    private Long domainId = null;
    private String domainName;
    /**
     * Decides whether OU parent links are written in addRow and which deleted-OU strategy
     * handleDeletedObjects uses.
     */
    private boolean isFullSync;
    /**
     * DN CONTAINS baseDN filter that keeps IS_DELETED changes inside the selected subtree; it is
     * only assigned when a non-empty base DN is given.
     */
    protected  Criteria specificCriteria=null;

    private String baseDN=null; //to hold baseDN of the selected OU
    private ArrayList objectAttrib = new ArrayList();
    /**
     * Last OU sync result for this domain and base DN, fetched only for delta passes; its
     * USN_VALUE is the lower bound of the deleted-objects search.
     */
    private Hashtable previousSyncResults = null;
    /**
     * Field mapping for the domain, loaded only for user passes and handed to ADUtil for each user
     * and for the manager update.
     */
    private Properties selectedProps = new Properties();
    private Boolean isMDHSetup;

    /**
     * Gets the value a counter held before its post-increment, not the new count.
     */
    private int userFromOUOrGroup = 0;       // Common variable to count the user (when OU or Group is selected) to keep updated
    //variables to hold the user count when OU is selected individually
    private int addedUsersCountFromOU = 0;
    private int updatedUsersCountFromOU = 0;
    private int failedUsersCountFromOU = 0;
    private int totalUsersCountFromOU = 0;
    //variables to hold the user count when Group is selected
    private int addedUsersCountFromGroup = 0;
    private int updatedUsersCountFromGroup = 0;
    private int failedUsersCountFromGroup = 0;
    private int totalUsersCountFromGroup = 0;

    /**
     * Keyed by the domainName attribute of each failed user, with sAMAccountNames in order of
     * failure; attached as CSV to a failure notification.
     */
    private HashMap<String, List<String>> failedUsersMap = new HashMap<>(); // holds the list of users failed to import per domain
    private ArrayList<String> managerDN = new ArrayList<>();
    private ArrayList<Long> associatedUser=new ArrayList<>();
    /**
     * Filled by ADUtil.setManagerAssociations for each user that has a manager DN, and applied by
     * managerFieldUpdate after all users are processed, so managers imported later in the same
     * pass can still be linked.
     */
    private LinkedHashMap<String,JSONArray> managerAssociations=new LinkedHashMap<>();
    /**
     * Handles one object read from AD: OUs are upserted inside their own transaction, users are
     * passed to the superclass and to ADUtil.processUserData and then tallied; errors are logged
     * or printed and not rethrown, so one bad object never stops the pass.
     */
    @Override
    public void addRow(Properties objProp) {
        if("organizationalUnit".equals(this.objectType))
        {
            try
            {
                Row oURow = null;
                Row parentRow = null;
                // Braces are added so the GUID matches the form setOUDetails stores in
                // OBJECT_GUID; without them an existing OU would never be found and would be
                // inserted again.
                String objectGUID = "{" + ((ArrayList) objProp.get("objectGUID")).get(0) + "}";
                OUHandler ouHandler = new OUHandler();
                ArrayList dnArray = (ArrayList) objProp.get("distinguishedName");
                String dn = (String) dnArray.get(0);
                if (dn == null) {
                    throw new Exception("DistinguishedName returned from AD is null");
                }
                // Slashes are escaped with a backslash, e.g. "OU=a/b" becomes "OU=a\/b"; the
                // literal needs four backslashes because both Java and the regex replacement treat
                // the backslash as special, and the value is put back so setOUDetails stores the
                // escaped DN.
                if (dn.contains("/"))
                {
                    dn = dn.replaceAll("/", "\\\\/");
                    dnArray.set(0, dn);
                    objProp.remove("distinguishedName");
                    objProp.put("distinguishedName", dnArray);
                }
                String parent_dn = ouHandler.getParentString(dn);
                // The transaction covers the lookup and every write below; it is committed at the
                // end of the try block and rolled back in the catch.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                Criteria getOU = new Criteria(Column.getColumn("ADOrganizationalUnits", "OBJECT_GUID"), objectGUID, Criteria.EQUAL);
                Criteria getParent = new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), parent_dn, Criteria.EQUAL);
                // One fetch returns both this OU's row (by GUID) and its parent's row (by parent
                // DN), and the two are then separated with the same criteria.
                DataObject OUDetails = ADUtil.getInstance().getOUDetails(getOU.or(getParent)); //getting ou details using the object_guid. And getting parent details using the parent dn to validate
                if (OUDetails != null && OUDetails.containsTable("ADOrganizationalUnits")) {
                    oURow = OUDetails.getRow("ADOrganizationalUnits", getOU);
                    parentRow = OUDetails.getRow("ADOrganizationalUnits", getParent);
                }
                if (oURow != null) {
                    String old_dn = oURow.getString("DISTINGUISHED_NAME");
                    oURow = setOUDetails(oURow, objProp);
                    OUDetails.updateRow(oURow);
                    // Parent links in ADOUsRelationInfo are kept only in delta sync; full sync
                    // stores the OU rows alone.
                    if (!isFullSync) {
                        if (parentRow == null) {
                            throw new Exception("unable to find the parent of the OU ID: " + oURow.get("OUID"));
                        }
                        // A changed DN means the OU was renamed or moved; its relation row is
                        // re-pointed only when the parent part differs, i.e. on a move.
                        if (!old_dn.equals(oURow.getString("DISTINGUISHED_NAME"))) {
                            if (!parent_dn.equals(ouHandler.getParentString(old_dn))) {
                                Row oURelRow = OUDetails.getRow("ADOUsRelationInfo",oURow);
                                oURelRow.set("PARENTOUID",parentRow.get("OUID"));
                                OUDetails.updateRow(oURelRow);
                            }
                            // The OU itself is saved before its children are rewritten, so its new
                            // DN no longer contains the old one and the REPLACE in updateChildOUDN
                            // touches descendants only.
                            DataAccessUtil.getInstance().update(OUDetails);
                            updateChildOUDN(old_dn,dn);
                        }
                    }
                    else{
                        DataAccessUtil.getInstance().update(OUDetails);
                    }
                } else {
                    // No row matched the GUID, so a new OU row is built, with a new data object
                    // when the fetch returned none.
                    oURow = setOUDetails(new Row("ADOrganizationalUnits"), objProp);
                    OUDetails = OUDetails == null ? new WritableDataObject() : OUDetails;
                    OUDetails.addRow(oURow);
                    if (!isFullSync) {
                        // In delta sync a new OU whose parent is not stored yet throws, so the
                        // rollback drops the OU row too.
                        if (parentRow == null) {
                            throw new Exception("unable to find the parent of the OU DN: " + SecurityUtil.getInstance().getMaskedContent(oURow.getString("DISTINGUISHED_NAME"),SecurityUtil.MASKING_TYPE.SUFFIX));
                        }
                        Row oURelRow = new Row("ADOUsRelationInfo");
                        oURelRow.set("OUID",oURow.get("OUID"));
                        oURelRow.set("PARENTOUID",parentRow.get("OUID"));
                        OUDetails.addRow(oURelRow);
                    }
                    DataAccessUtil.getInstance().update(OUDetails);
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e)
            {
                logger.log(Level.SEVERE, "Error occurred in processing OU info :" + e);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                } catch (Exception exception)
                {
                    logger.log(Level.SEVERE, "Error in rolling back the changes: " + exception);
                }
            }
        }
        else if(objectType.startsWith("user"))
        {
            logger.log(Level.INFO, "AD: Processing User Info:");
            try {
                // The superclass handles the row first; the counters and the ADUtil processing
                // follow.
                super.addRow(objProp);
                if ("user".equals(this.objectType))  // counting users imported from OU
                {
                    // The total is counted before processUserData runs, so a user that throws
                    // later is included in the total but in no outcome count.
                    userFromOUOrGroup = totalUsersCountFromOU++;
                }
                else                                 // counting users imported from Group
                {
                    userFromOUOrGroup = totalUsersCountFromGroup++;
                }
                // The result map gives userStatus ("added", "updated" or "failed"), manager_dn and
                // userid; any other status leaves the outcome counters unchanged.
                HashMap result = ADUtil.getInstance().processUserData(objProp, domainId, domainName, selectedProps, null);
                String status = (String)result.get("userStatus");
                if("added".equals(status))
                {
                    if ("user".equals(this.objectType))
                    {
                        userFromOUOrGroup = addedUsersCountFromOU++;
                    }
                    else
                    {
                        userFromOUOrGroup = addedUsersCountFromGroup++;
                    }
                    logger.log(Level.FINE, "AD: User added -" + ((List) objProp.get("sAMAccountName")).get(0));
                }
                else if("updated".equals(status))
                {
                    if ("user".equals(this.objectType))
                    {
                        userFromOUOrGroup = updatedUsersCountFromOU++;
                    }
                    else
                    {
                        userFromOUOrGroup = updatedUsersCountFromGroup++;
                    }
                    logger.log(Level.FINE, "AD: User updated -" + ((List) objProp.get("sAMAccountName")).get(0));
                }
                else if ("failed".equals(status))
                {
                    if ("user".equals(this.objectType))
                    {
                        userFromOUOrGroup = failedUsersCountFromOU++;
                    }
                    else
                    {
                        userFromOUOrGroup = failedUsersCountFromGroup++;
                    }
                    String samAccountName = (String) ((List) objProp.get("sAMAccountName")).get(0);
                    // This local shadows the field, so failures are grouped by the domain stated
                    // on the AD object itself.
                    String domainName = (String)((List) objProp.get("domainName")).get(0);
                    logger.log(Level.FINE, "AD: User import failed -" + samAccountName);
                    if (failedUsersMap.containsKey(domainName)) {
                        failedUsersMap.get(domainName).add(samAccountName);
                    }
                    else
                    {
                        List<String> ls = new ArrayList<>();
                        ls.add(samAccountName);
                        failedUsersMap.put(domainName, ls);
                    }
                }
                String manager_dn=(String)result.get("manager_dn");
                Long userId = (Long)result.get("userid");
                // Manager links are queued only for users that did not fail and have both a
                // manager DN and an id.
                if(!"failed".equals(status)&&manager_dn!=null&&userId!=null)
                {
                    ADUtil.getInstance().setManagerAssociations(managerAssociations, manager_dn,userId);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a domain's sync by clearing the per-domain counters and failure map, resolving
     * domainId and, for user passes, the field mapping, and then calling the superclass; any
     * exception is printed and the superclass call is skipped.
     */
    @Override
    public void initialize(String domainName,ArrayList objects,boolean isNewlyAdded) {
        //Reset the counts for this domain's sync
        addedUsersCountFromOU = 0;
        updatedUsersCountFromOU = 0;
        failedUsersCountFromOU = 0;
        totalUsersCountFromOU = 0;
        addedUsersCountFromGroup = 0;
        updatedUsersCountFromGroup = 0;
        failedUsersCountFromGroup = 0;
        totalUsersCountFromGroup = 0;
        failedUsersMap.clear();
        this.domainName = domainName;
        logger.log(Level.INFO, "AD: Domain Initialization:" + SecurityUtil.getInstance().getMaskedContent(domainName));
        try
        {
            // A run with no logged-in user is marked as scheduled; postNativeUpdation removes the
            // flag in its finally block.
            if(ServiceDeskUtil.getInstance().getUserId() == null)
            {
                MDHThreadLocal.setAdditionalInfo("isSchedule","true");
            }
            if(domainId == null)
            {
                domainId = ADUtil.getInstance().getDomainIDFromCache(domainName);
                // On a cache miss, user sync is switched off in the framework for that domain,
                // while domainId stays null and initialization carries on.
                if(domainId == null)
                {
                    JSONObject domainJson = ADSDomainHandler.getDomainDetails(domainName);
                    Long domainIdInFW = domainJson.getLong("DOMAIN_ID");
                    ADSyncUtil.disableSync(domainIdInFW,"user",null);
                }
            }
            // The mapping and the MDH setting are only needed for user passes, so OU-only passes
            // skip loading them.
            if (objects.contains("user") || objects.contains("user_fromgroup"))
            {
                SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
                selectedProps = mapUtil.getSDADMapping(domainName);
                isMDHSetup = MDHSettings.getInstance().isMDHSetup();
            }
            super.initialize(domainName,objects,isNewlyAdded);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Prepares one object-type pass by storing its settings; for OUs it also builds the subtree
     * filter, loads previous results for delta sync and returns the superclass search string,
     * while every other type gets the given search string back unchanged.
     */
    @Override
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN)
    {
        logger.log(Level.INFO, "AD: Object Initialization:" + objectType + " baseDN:" + SecurityUtil.getInstance().getMaskedContent(baseDN,SecurityUtil.MASKING_TYPE.SUFFIX));
        this.isFullSync = isFullSync;
        this.baseDN=baseDN;
        this.objectAttrib = objectAttrib;
        this.objectType = objectType;
        if("organizationalUnit".equals(objectType))
        {
            if (baseDN != null && !baseDN.isEmpty()) {
                // CONTAINS keeps the base OU and every OU below it, since their DNs all include
                // the base DN.
                specificCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), baseDN, Criteria.CONTAINS);
            }
            if(!isFullSync)
            {
                // A lookup failure is only logged; previousSyncResults then stays as it was, and
                // the delta deleted-object search depends on it.
                try {
                    Row aDSyncDetails =getADSyncDetails(new String[]{"AD_SYNC_ID"});
                    if(aDSyncDetails!=null) {
                        previousSyncResults = ADSyncHandler.getADSyncResults(aDSyncDetails.getLong("AD_SYNC_ID"), objectType, baseDN);

                    }
                }catch (Exception e)
                {
                    logger.log(Level.WARNING, "Error occurred in fetching previous sync results for the domain: "+ SecurityUtil.getInstance().getMaskedContent(domainName));
                }
            }
            return super.initialize(objectType,isFullSync,searchString,objectAttrib,baseDN);
        }
        return searchString;
    }

    /**
     * Removes OUs that no longer exist in AD. For full sync, "initial" marks every live OU in
     * scope UNKNOWN, "error" reverts UNKNOWN to NOT_DELETED, and any other stage sweeps, since
     * rows seen during the pass are reset to NOT_DELETED by setOUDetails. Delta sync acts only on
     * "completed".
     */
    public void handleDeletedObjects(String stage) throws Exception
    {
        if ("organizationalUnit".equals(objectType))
        {
            if(isFullSync)
            {
                if("initial".equalsIgnoreCase(stage))
                {
                    updateIsDeleted(domainId,ADSyncConstants.NOT_DELETED,ADSyncConstants.UNKNOWN,specificCriteria);
                }
                else if("error".equalsIgnoreCase(stage))
                {
                    updateIsDeleted(domainId,ADSyncConstants.UNKNOWN,ADSyncConstants.NOT_DELETED,specificCriteria);
                }
                else
                {
                    boolean deletedObjExist;
                    // With a base DN, AD is asked which still-unknown OUs are really deleted,
                    // rather than treating every unseen row as gone.
                    if (baseDN != null && !baseDN.isEmpty())
                    {
                        deletedObjExist=updateIsDeleted();
                    }
                    else
                    {
                        // With no base DN the whole domain was read, so any row still UNKNOWN was
                        // not returned by AD and is marked DELETED.
                        deletedObjExist=updateIsDeleted(domainId, ADSyncConstants.UNKNOWN, ADSyncConstants.DELETED, specificCriteria);
                    }
                    if (deletedObjExist)
                    {
                        // Rows are deleted only when some status change actually took place.
                        deleteOrganizationalUnits("IS_DELETED", new Integer[]{ADSyncConstants.DELETED});
                    }
                }
            }
            else if("completed".equalsIgnoreCase(stage))
            {
                if(updateIsDeleted())
                {
                    deleteOrganizationalUnits("IS_DELETED", new Integer[]{ADSyncConstants.DELETED});
                }
            }
        }
    }

    /**
     * Moves IS_DELETED from fromStatus to toStatus for this domain's OUs, narrowed by
     * specificCriteria when given; a null fromStatus matches any status. Returns true when at
     * least one row changed, and false when none did or an exception occurred, e.g. domain 5 with
     * UNKNOWN to DELETED updates only domain 5's UNKNOWN rows.
     */
    public static boolean updateIsDeleted(Long domainId,Integer fromStatus,Integer toStatus,Criteria specificCriteria)
    {
        boolean rowsUpdated=false;
        try
        {
            Criteria criteria= new Criteria(Column.getColumn("ADOrganizationalUnits","DOMAINID"),domainId,Criteria.EQUAL);
            if (fromStatus != null)
            {
                criteria = criteria.and(Column.getColumn("ADOrganizationalUnits","IS_DELETED"), fromStatus, Criteria.EQUAL);
            }
            if(specificCriteria!= null)
            {
                criteria = criteria.and(specificCriteria);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("ADOrganizationalUnits");

            updateQuery.setUpdateColumn("IS_DELETED",toStatus);

            updateQuery.setCriteria(criteria);

            rowsUpdated = CommonUtil.getPersistence().update(updateQuery) > 0;
            return rowsUpdated;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.INFO,"Exception in SDPADSyncImpl.updateIsDeleted():"+e);
        }
        return rowsUpdated;
    }

    /**
     * Finds the GUIDs of OUs deleted in AD and marks them DELETED; returns whether any were found,
     * or false on any error, so the caller deletes nothing.
     */
    private boolean updateIsDeleted()
    {
        List<String> deletedObjGUIDS= new ArrayList<>();
        boolean deletedObjExist;
        try
        {
            HashMap adConfig= ADUtil.getInstance().getADConfigDetails();
            if(isFullSync)
            {
                // Full sync: the DNs of rows still UNKNOWN under the base DN are sent to AD to
                // learn which of them were deleted.
                List<String> baseDNList= ADSyncUtil.getUnknownObjectsBaseDN("ADOrganizationalUnits", "DISTINGUISHED_NAME", baseDN);
                if(!baseDNList.isEmpty())
                {
                    deletedObjGUIDS =ADSyncUtil.getDeletedObjectsGUIDs(domainName,baseDNList);
                }
            }
            else
            {
                Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
                // Delta sync: the configured filter is ANDed with usnChanged at or above the
                // previous sync's USN, so only objects deleted since then come back; a null
                // previousSyncResults ends up in the catch and returns false.
                String searchString="("+"&"+adConfig.get("OU_DELETE_SYNC_SEARCH_STR")+ "(" + "usnChanged" + ">=" + previousSyncResults.get("USN_VALUE") + ")"+")";
                ArrayList<String> attributes= new ArrayList<String>(){{
                    add("objectGUID");
                }};
                ArrayList<Properties> deletedObjects = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainProp, attributes, searchString);
                Iterator itr = deletedObjects.iterator();
                while (itr.hasNext())
                {
                    Properties deletedObject = (Properties) itr.next();
                    List<String> objectGUID = (List<String>) deletedObject.get("objectGUID");
                    deletedObjGUIDS.add(objectGUID.get(0));
                }
            }
            deletedObjExist= !deletedObjGUIDS.isEmpty();
            if(deletedObjExist){
                Integer fromInd=0;
                Integer limit=Integer.parseInt((String)adConfig.get("UPD_ISDELETED_BATCH_COUNT"));
                Integer toInd=limit;
                // Full sync only changes rows still UNKNOWN, while delta sync marks matching GUIDs
                // whatever their current status.
                Integer fromStatus = isFullSync ? ADSyncConstants.UNKNOWN : null;
                Integer toStatus = ADSyncConstants.DELETED;
                Integer deletedObjLen=deletedObjGUIDS.size();
                // mark the deleted OUs in batches
                while (fromInd<deletedObjLen)
                {
                    // GUIDs go in IN batches of the configured size, e.g. limit 500 with 1200
                    // GUIDs gives sublists 0–500, 500–1000 and 1000–1200, the last end capped at
                    // the list size.
                    Criteria criteria=new Criteria(Column.getColumn("ADOrganizationalUnits", "OBJECT_GUID"), (deletedObjGUIDS.subList(fromInd,(toInd>deletedObjLen) ? deletedObjLen : toInd)).toArray(), Criteria.IN);
                    updateIsDeleted(domainId, fromStatus, toStatus, criteria);
                    fromInd = toInd;
                    toInd = toInd + limit;
                }
            }
        }catch (Exception e)
        {
            deletedObjExist= false;
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception in SDPADSyncImpl:updateIsDeleted:"+e);
        }

        return deletedObjExist;

    }

    /**
     * Runs once the framework has finished a pass: for users it writes a system log entry and
     * notifications from the counters, then applies manager links; for OUs it records the
     * framework error for OUHandler. Exceptions are printed only, and the schedule flag is always
     * cleared.
     */
    public void postNativeUpdation(Hashtable result)
    {
        try
        {
            if (objectType.startsWith("user"))
            {
                //get the user import error or success details from FW and add it to notifications
                String errorMessage;
                // The result must carry IS_FULL_SYNC_ATTEMPT; a missing value fails on unboxing
                // and lands in the catch.
                Boolean isFullSyncOnDomain = (Boolean) result.get("IS_FULL_SYNC_ATTEMPT");
                String deltaOrFullSync = "Delta sync";
                if (isFullSyncOnDomain)
                {
                    deltaOrFullSync = "Full sync";
                }
                if ((result.get("ERROR_MESSAGE") != null))
                {
                    // A domain-level error is translated and logged, but a notification is raised
                    // only for full sync.
                    errorMessage=ADUtil.getInstance().getErrorMessage((String) result.get("ERROR_MESSAGE"));
                    Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "AD import failed in domain - " + domainName + "\n Failure reason - " + errorMessage + "\n" + deltaOrFullSync, "", 1, 4);
                    if(isFullSyncOnDomain)
                    {
                        ADUtil.getInstance().updateUserOpNotify(errorLogId,domainId,"domain-error",0);
                    }
                }
                else
                {
                    int totalUsersCount = totalUsersCountFromOU+totalUsersCountFromGroup;
                    int failed = failedUsersCountFromOU+failedUsersCountFromGroup;
                    String invalidGroups="";
                    // Invalid group names are collected only when group-based import is enabled;
                    // otherwise the empty string means none.
                    if (ADUtil.getInstance().isImportEnabled(domainId, "GROUP_BASED_IMPORT_ENABLED")) { //Collecting values only if group based import is enabled
                        invalidGroups = ADUtil.getInstance().getCommaSeparatedSelectedGroups(domainId, true);
                    }
                    // A summary is written only when users were processed or some groups are
                    // invalid.
                    if(totalUsersCount !=0 || !"".equals(invalidGroups))
                    {
                        String message = "Active Directory import records detail \nDomainName : " + domainName;
                        String helpTextForUpdCnt = " (This count represents users whose data was supplemented with new information and reaffirmed with existing information from AD)"; //No I18N
                        // Each source's block appears only when that source produced users.
                        if(totalUsersCountFromOU != 0)
                        {
                            message += "\nUsers from selected OU - Total: " + totalUsersCountFromOU + " \nAdded: " + addedUsersCountFromOU + " \nUpdated: " + updatedUsersCountFromOU + helpTextForUpdCnt + " \nFailure: " + failedUsersCountFromOU; //No I18N
                        }
                        if(totalUsersCountFromGroup != 0)
                        {
                            message += "\nUsers from selected Group - Total: " + totalUsersCountFromGroup + "\nAdded: " + addedUsersCountFromGroup + " \nUpdated: " + updatedUsersCountFromGroup + helpTextForUpdCnt + " \nFailure: " + failedUsersCountFromGroup; //No I18N
                        }
                        if (!"".equals(invalidGroups)) {
                            message += "\nThe following groups are not present in the Active Directory: " + invalidGroups; //No I18N
                        }
                        message += "\n" + deltaOrFullSync; //No I18N
                        Long errorLogId= ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", message, "", 2, 4);
                        //add failed users as csv to notification
                        if (failed != 0 && !isFullSyncOnDomain) {
                            Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "DomainName:" + domainName + "\n" + failed + " users got failed during AD import.\n" + deltaOrFullSync, "", 2, 4);
                            ADUtil.getInstance().updateUserOpNotify(errorid, domainId, "failed-user-count",failed); // populating notification for any failed users caught during delta sync
                            ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid);
                        }
                        // In full sync, one notification is attached to the summary entry,
                        // choosing the failure variant when any user failed or any group is
                        // invalid, and the CSV is added only when users failed.
                        if(isFullSyncOnDomain)
                        {
                            if (failed == 0 && "".equals(invalidGroups)) {
                                ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "user-count", totalUsersCount); // populating notification during full sync
                            }
                            else {
                                ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "user-count-with-failure", totalUsersCount); // populating notification during full sync
                                if (failed != 0) {
                                    ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorLogId);
                                }
                            }
						}
                        if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
                        {
                            // The bridge is loaded by name at run time and asked to reupdate
                            // subscriptions only in the service desk build.
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            sdpBridge.msSubscriptionAction("reupdate");
                        }
					}
                }
                // Manager links are applied after the message handling, whether or not the
                // framework reported an error.
                if(!managerAssociations.isEmpty())
                {
                    logger.log(Level.INFO,"AD: Manager Processing:");
                    ADUtil.getInstance().managerFieldUpdate(managerAssociations, objectAttrib, domainName, domainId, selectedProps);
                }
            }
            else if("organizationalUnit".equalsIgnoreCase(this.objectType))
            {
                // An OU error is translated, stored for OUHandler, and thrown into this method's
                // own catch, so the caller receives no exception.
                String fWResponse=(String)result.get("ERROR_MESSAGE");
                if(fWResponse!=null){
                    String sDErrorMessage=ADUtil.getInstance().getErrorMessage(fWResponse);
                    HashMap<String,String> statusMsgMap =new HashMap<>();
                    statusMsgMap.put("FAILURE",sDErrorMessage !=null ? sDErrorMessage : fWResponse);
                    OUHandler.setOusyncresult(statusMsgMap);
                    throw new Exception(statusMsgMap.get("FAILURE"));
                }

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
        }
    }
    /**
     * Copies name, DN (also as ADSPATH), braced GUID and domain into the row and resets IS_DELETED
     * to NOT_DELETED; that reset is what keeps a seen OU from being swept in full sync.
     */
    public Row setOUDetails(Row oURow, Properties oUProps) throws Exception
    {
        oURow.set("DOMAINID", domainId);
        oURow.set("OUNAME", (String) ((ArrayList) oUProps.get("name")).get(0));
        oURow.set("DISTINGUISHED_NAME", (String) ((ArrayList) oUProps.get("distinguishedName")).get(0));
        oURow.set("ADSPATH", (String) ((ArrayList) oUProps.get("distinguishedName")).get(0));
        oURow.set("OBJECT_GUID","{"+(String) ((ArrayList) oUProps.get("objectGUID")).get(0)+"}");
        oURow.set("IS_DELETED", ADSyncConstants.NOT_DELETED);
        return oURow;
    }

    /**
     * Rewrites DN and ADSPATH in the database with SQL REPLACE for every stored OU whose DN
     * contains the old parent DN, e.g. old "OU=A,DC=x" and new "OU=B,DC=x" turn "OU=C,OU=A,DC=x"
     * into "OU=C,OU=B,DC=x".
     */
    public void updateChildOUDN(String oldParentDN, String newParentDN) throws Exception
    {
        UpdateQuery updateChildOUDN = new UpdateQueryImpl("ADOrganizationalUnits");
        Column modifyDN = Column.createFunction("REPLACE", new Object[]{Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), oldParentDN, newParentDN});
        // The function columns are typed VARCHAR so the REPLACE result is handled as a string when
        // assigned to the text columns.
        modifyDN.setType(Types.VARCHAR);
        Column modifyADSPath = Column.createFunction("REPLACE", new Object[]{Column.getColumn("ADOrganizationalUnits", "ADSPATH"), oldParentDN, newParentDN});
        modifyADSPath.setType(Types.VARCHAR);
        updateChildOUDN.setUpdateColumn("DISTINGUISHED_NAME",modifyDN);
        updateChildOUDN.setUpdateColumn("ADSPATH", modifyADSPath);
        updateChildOUDN.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"),oldParentDN, Criteria.CONTAINS_TEXT));
        DataAccessUtil.getInstance().update(updateChildOUDN);
    }

    /**
     * Returns the first ADSADSynchronization row for this domain name holding the requested
     * columns, or null when there is none.
     */
    private Row getADSyncDetails(String[] columns) throws Exception
    {
        Row result = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSynchronization"));
        for(String column : columns){
            sq.addSelectColumn(Column.getColumn("ADSADSynchronization",column));
        }
        sq.setCriteria( new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"),domainName, Criteria.EQUAL));
        DataObject details= DataAccessUtil.getInstance().get(sq);
        if(details!=null)
        {
            if(!details.isEmpty())
            {
                result=details.getFirstRow("ADSADSynchronization");
            }
        }
        return result;
    }

    /**
     * Deletes ADOrganizationalUnits rows whose given column equals any of the values, through an
     * IN criteria.
     */
    private void deleteOrganizationalUnits(String column,Object[] value) throws Exception
    {
        Criteria deleteOUs = new Criteria(Column.getColumn("ADOrganizationalUnits",column), value, Criteria.IN) ;
        DataAccessUtil.getInstance().delete(deleteOUs);
    }

}
