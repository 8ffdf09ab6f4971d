/*
 * Reads and extends a module's additional fields. Both public methods first resolve the field
 * through getAttribute, which matches the ColumnAliases row on both the field id and the module
 * id, so a field of another module counts as missing. getAttributeProperties then joins the
 * field's columns with its pick-list values, and updateCIAttribute adds a pick value.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The additional (UDF) fields of a module: ColumnAliases rows of the module (its template), and the
 * values of pick lists (UDFPickListValues).
 */
public class AdditionalFieldUtil {

    private AdditionalFieldUtil() {
    }

    /**
     * The field's properties: fieldType, fieldName, description, defaultValue, encryptValue, isPii,
     * templateId and values (the pick list, a String[]).
     */
    public static JSONObject getAttributeProperties(Long attributeId, Long templateId) throws Exception {
        Row field = getAttribute(attributeId, templateId);
        if (field == null) {
            throw new Exception("No field " + attributeId + " in module " + templateId);
        }
        List<String> values = new ArrayList<>();
        DataObject dob = DataAccessUtil.getInstance().get("UDFPickListValues", new Criteria(Column.getColumn("UDFPickListValues", "COLUMNALIASESID"), attributeId, Criteria.EQUAL));
        for (Iterator<Row> rows = dob.getRows("UDFPickListValues"); rows.hasNext();) {
            values.add(rows.next().getString("PICKVALUE"));
        }
        // values holds the pick values in the order the rows come, and is empty when the field has
        // none.
        JSONObject properties = new JSONObject().put("templateId", templateId).put("values", values.toArray(new String[0]));
        String[][] keys = {{"fieldType", "FIELDTYPE"}, {"fieldName", "ALIASNAME"}, {"description", "DESCRIPTION"},
                {"defaultValue", "DEFAULTVALUE"}, {"encryptValue", "ISENCRYPTED"}, {"isPii", "ISPII"}};
        for (String[] key : keys) {
            Object value = field.get(key[1]);
            // Null columns are stored as JSONObject.NULL, so every key is present in the result.
            properties.put(key[0], value == null ? JSONObject.NULL : value);
        }
        return properties;
    }

    /**
     * Updates a field of a module from its properties (attributeId, templateId, ...): the value of
     * addPick, when given, is added to its pick list. The field's id, or -1 when the module has no such field.
     */
    public static Long updateCIAttribute(HashMap<String, String> attribute) throws Exception {
        // attributeId and templateId must be present as numeric strings; otherwise Long.valueOf
        // throws NumberFormatException.
        Long attributeId = Long.valueOf(attribute.get("attributeId"));
        if (getAttribute(attributeId, Long.valueOf(attribute.get("templateId"))) == null) {
            return -1L;
        }
        // Only addPick changes data here, and the new row is added without checking for an equal
        // value already in the list.
        if (attribute.get("addPick") != null) {
            Row value = new Row("UDFPickListValues");
            value.set("COLUMNALIASESID", attributeId);
            value.set("PICKVALUE", attribute.get("addPick"));
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            dob.addRow(value);
            DataAccessUtil.getInstance().add(dob);
        }
        return attributeId;
    }

    private static Row getAttribute(Long attributeId, Long templateId) throws Exception {
        // Both callers treat a null row as the module having no such field.
        return DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), attributeId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "MODULEID"), templateId, Criteria.EQUAL))).getRow("ColumnAliases");
    }
}
