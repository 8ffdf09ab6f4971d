/*
 * Manages CI types in the CIType table and the per-type CI tables they point to. When a product
 * type is added, its ComponentType row feeds createCITypeFormProductType, which stores a CIType
 * row and then creates a CI_ table through raw DDL. Saving the product type's form rewrites the
 * ComponentType row, and updateCITypeDetails then copies the new name onto the CIType rows that
 * share its COMPONENTTYPEID. Lookups map product type ids to CI type ids and CI type ids to table
 * names. executeDDL is the single path for CREATE and DROP statements.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The CMDB's CI types: the built-in ones (which the administrator may rename or hide) and those made
 * for product types.
 */
public class CMDBUtil {

    private static final CMDBUtil INSTANCE = new CMDBUtil();

    private CMDBUtil() {
    }

    public static CMDBUtil getInstance() {
        return INSTANCE;
    }

    /** The names of the hidden CI types. */
    public List getHiddenCITypeNames() throws Exception {
        // Gives an empty list, never null, when no CI type is hidden.
        List<String> names = new ArrayList<>();
        DataObject dob = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "ISHIDDEN"), true, Criteria.EQUAL));
        for (Iterator<Row> rows = dob.getRows("CIType"); rows.hasNext();) {
            names.add(rows.next().getString("CITYPENAME"));
        }
        return names;
    }

    /** The current name of the built-in CI type of the given default name, or null. */
    public String getEditedCIType(String defaultName) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "DEFAULTNAME"), defaultName, Criteria.EQUAL));
        return (String) dob.getFirstValue("CIType", "CITYPENAME");
    }

    /** Creates the CI type of a product type just added (its ComponentType row), of the same name. */
    public void createCITypeFormProductType(DataObject productTypeDO) throws Exception {
        // Only the first ComponentType row of the data object is used, so pass the object returned
        // when that product type was added.
        Row productType = productTypeDO.getFirstRow("ComponentType");
        createCITypeFormProductType(productType.getString("COMPONENTTYPENAME"), productType.getLong("COMPONENTTYPEID"));
    }

    /** Creates the CI type of a product type, of the same name, with the table that holds its CIs. */
    public void createCITypeFormProductType(String productTypeName, Long productTypeId) throws Exception {
        Row row = new Row("CIType");
        // The table name is built from the new row's CITYPEID value before the row is stored. The
        // same CI_ name is written to TABLENAME and used in CREATE TABLE.
        String table = "CI_" + row.get("CITYPEID");
        row.set("CITYPENAME", productTypeName);
        row.set("COMPONENTTYPEID", productTypeId);
        row.set("TABLENAME", table);
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        // The row is added before the table is created, so a failing CREATE TABLE leaves the
        // CIType row in place.
        DataAccessUtil.getInstance().add(dob);
        // Each CI table gets only a CIID primary key and a RESOURCEID column.
        executeDDL("CREATE TABLE " + table + " (CIID BIGINT PRIMARY KEY, RESOURCEID BIGINT)");
    }

    /** Drops a CI table. */
    public static void deleteTable(String tableName) throws Exception {
        // IF EXISTS means dropping a table that is already gone does not throw.
        executeDDL("DROP TABLE IF EXISTS " + tableName);
    }

    /** Runs a statement on the CI tables, whose names the CMDB makes from CI type ids. */
    private static void executeDDL(String ddl) throws Exception {
        // Try-with-resources closes the statement and the connection even when execute throws.
        try (Connection con = DataAccess.getConnection(); Statement st = con.createStatement()) {
            st.execute(ddl);
        }
        // This runs only after the statement succeeded; a throwing statement skips it.
        TableDefinition.clearCache();
    }

    public Long getCITypeIdForComponentTypeID(Long productTypeId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "COMPONENTTYPEID"), productTypeId, Criteria.EQUAL));
        // The first CIType row bound to the product type decides the id.
        return (Long) dob.getFirstValue("CIType", "CITYPEID");
    }

    public String getCITypeTableName(Long ciTypeId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "CITYPEID"), ciTypeId, Criteria.EQUAL));
        // The table name comes from the TABLENAME column, which is the CI_ name stored when the
        // type was created.
        return (String) dob.getFirstValue("CIType", "TABLENAME");
    }

    /** Removes the CI type entries of a product type. */
    public void removeResourcesCITypeEntries(Long productTypeId) throws Exception {
        // Only CIType rows are removed here; the CI table itself is dropped separately through
        // deleteTable.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CIType", "COMPONENTTYPEID"), productTypeId, Criteria.EQUAL));
    }

    /** Writes the product type's form data (name, description, resource type, category); returns its row. */
    public DataObject saveProductTypeInfo(Long productTypeId, HashMap<String, String> formData, Long userId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, Criteria.EQUAL));
        // The fetched row is changed in place and written back with update. A form key missing
        // from the map sets its column to null.
        Row row = dob.getFirstRow("ComponentType");
        row.set("COMPONENTTYPENAME", formData.get("name"));
        row.set("DESCRIPTION", formData.get("description"));
        // The resource type and category arrive as form text and are set without conversion.
        row.set("RESOURCETYPEID", formData.get("resourceType"));
        row.set("RESOURCECATEGORYID", formData.get("category"));
        return DataAccessUtil.getInstance().update(dob);
    }

    /** Brings the product type's CI type in step with it: its name. */
    public void updateCITypeDetails(DataObject productTypeDO) throws Exception {
        // Call this after saveProductTypeInfo, passing the data object it returned, so the CI type
        // takes the name just saved.
        Row productType = productTypeDO.getFirstRow("ComponentType");
        UpdateQuery update = new UpdateQueryImpl("CIType");
        update.setUpdateColumn("CITYPENAME", productType.get("COMPONENTTYPENAME"));
        // The match is by COMPONENTTYPEID, so every CI type bound to the product type is renamed.
        update.setCriteria(new Criteria(Column.getColumn("CIType", "COMPONENTTYPEID"), productType.get("COMPONENTTYPEID"), Criteria.EQUAL));
        DataAccessUtil.getInstance().update(update);
    }
}
