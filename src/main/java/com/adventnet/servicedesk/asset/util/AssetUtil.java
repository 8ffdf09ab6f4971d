/*
 * Reads asset lookup tables through DataAccessUtil and turns them into id-to-name maps with one
 * shared helper. It also resolves a workstation's resource id from its name, checks workstation
 * ownership, and unhides product types together with their CI types. Each method runs its own
 * query or update, and no state is kept between calls apart from the single shared instance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Asset lookups: categories, resource types and product types.
 */
public class AssetUtil {

    private static final AssetUtil INSTANCE = new AssetUtil();

    private AssetUtil() {
    }

    public static AssetUtil getInstance() {
        return INSTANCE;
    }

    /** The asset categories, id to name. */
    public Hashtable getCategoryDetails() throws Exception {
        // A null criteria fetches every ResourceCategory row.
        return toHashtable(DataAccessUtil.getInstance().get("ResourceCategory", null), "ResourceCategory", "RESOURCECATEGORYID", "CATEGORY");
    }

    /** The resource types, id to name. */
    public Hashtable getResourceTypeDetails() throws Exception {
        return toHashtable(DataAccessUtil.getInstance().get("ResourceType", null), "ResourceType", "RESOURCETYPEID", "TYPE");
    }

    /** The hidden product types, id to name. */
    public HashMap getHiddenComponentTypes() throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "ISHIDDEN"), true, Criteria.EQUAL));
        // The Hashtable from the helper is copied into a HashMap holding the same id-to-name
        // pairs.
        return new HashMap(toHashtable(dob, "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPENAME"));
    }

    /**
     * Keys come from the id column and values from the name column, in the order the data object
     * gives its rows. A later row with the same id replaces an earlier one. Hashtable rejects
     * null, so a row with a null id or name makes put throw NullPointerException.
     */
    private static Hashtable toHashtable(DataObject dob, String table, String idColumn, String nameColumn) {
        Hashtable result = new Hashtable();
        for (Iterator<Row> rows = dob.getRows(table); rows.hasNext();) {
            Row row = rows.next();
            result.put(row.get(idColumn), row.get(nameColumn));
        }
        return result;
    }

    /**
     * The id of the workstation of the name (matched with or without regard to case), within the
     * site when one is given; null when there is none.
     */
    public Long getWorkstationId(String workstationName, Long siteId, boolean caseSensitive) throws Exception {
        // A null name gives null before any query is built.
        if (workstationName == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        // The inner join keeps only resources that a SystemInfo row points at through
        // WORKSTATIONID. Resources without such a row never match, whatever their name.
        query.addJoin(new Join("Resources", "SystemInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), workstationName, Criteria.EQUAL, caseSensitive);
        if (siteId != null) {
            // ResourceLocation is joined only when a site is given. Without a site the name is
            // matched across all sites, and the first row found decides the id.
            query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, Criteria.EQUAL));
        }
        query.setCriteria(criteria);
        // Only the first matching row's RESOURCEID is returned, cast to Long.
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("Resources", "RESOURCEID");
    }

    /** Whether the user may view the workstation: a user with restricted access sees the ones they own. */
    public boolean isUserAllowed(Long userId, Long workstationId) throws Exception {
        // Gives true only when one ResourceOwner row links exactly this workstation and this user.
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), workstationId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), userId, Criteria.EQUAL));
        return !DataAccessUtil.getInstance().get("ResourceOwner", criteria).isEmpty();
    }

    /** The current name of the built-in product type of the internal name (Workstation, Server), or null. */
    public String getEditedProductType(String internalName) throws Exception {
        // Matching is on INTERNALNAME, so a product type whose COMPONENTTYPENAME was renamed is
        // still found.
        return (String) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), internalName, Criteria.EQUAL))
                .getFirstValue("ComponentType", "COMPONENTTYPENAME");
    }

    /** The id of the product type of the name, or null. */
    public Long getComponentTypeId(String productTypeName) throws Exception {
        // When several product types share the name, the first row's id is taken.
        return (Long) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), productTypeName, Criteria.EQUAL))
                .getFirstValue("ComponentType", "COMPONENTTYPEID");
    }

    /** The sites, id to name. */
    public Map getAllSites() throws Exception {
        // Built with the same helper, so a site row with a null name makes it throw
        // NullPointerException.
        return toHashtable(DataAccessUtil.getInstance().get("SiteDefinition", null), "SiteDefinition", "SITEID", "SITENAME");
    }

    /** Shows the product types again, with their CI types. */
    public void visibleProductTypes(Long[] productTypeIds) throws Exception {
        // The same ids and the same COMPONENTTYPEID column are used on both tables, because CIType
        // carries the product type's id. ComponentType is updated first and CIType second, as two
        // separate updates.
        for (String table : new String[]{"ComponentType", "CIType"}) {
            UpdateQuery update = new UpdateQueryImpl(table);
            update.setUpdateColumn("ISHIDDEN", false);
            // IN takes the whole array, so one statement per table unhides every given id.
            update.setCriteria(new Criteria(Column.getColumn(table, "COMPONENTTYPEID"), productTypeIds, Criteria.IN));
            DataAccessUtil.getInstance().update(update);
        }
    }
}
