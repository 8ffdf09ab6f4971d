package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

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
        return toHashtable(DataAccessUtil.getInstance().get("ResourceCategory", null), "ResourceCategory", "RESOURCECATEGORYID", "CATEGORY");
    }

    /** The resource types, id to name. */
    public Hashtable getResourceTypeDetails() throws Exception {
        return toHashtable(DataAccessUtil.getInstance().get("ResourceType", null), "ResourceType", "RESOURCETYPEID", "TYPE");
    }

    /** The hidden product types, id to name. */
    public HashMap getHiddenComponentTypes() throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "ISHIDDEN"), true, 0));
        return new HashMap(toHashtable(dob, "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPENAME"));
    }

    private static Hashtable toHashtable(DataObject dob, String table, String idColumn, String nameColumn) {
        Hashtable result = new Hashtable();
        for (Iterator<Row> rows = dob.getRows(table); rows.hasNext();) {
            Row row = rows.next();
            result.put(row.get(idColumn), row.get(nameColumn));
        }
        return result;
    }
}
