/*
 * Builds the additional-field definitions of a UDF holder on every call, by reading the
 * UDFDefinition rows of the holder's table and turning each row into a DynamicField, keyed by its
 * generated name. Nothing is cached, so each lookup reads the table again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The additional (UDF) fields of a UDF holder field: those UDFDefinition keeps for its table, named
 * udf_pick_&lt;id&gt; for a pick list and udf_char_&lt;id&gt; otherwise.
 */
public class UDFValueHandler {

    private UDFValueHandler() {
    }

    /** The holder's fields by name. */
    public static Map<String, Field> getDynamicFields(Field holder) {
        // A LinkedHashMap keeps the fields in the order the UDFDefinition rows are returned.
        Map<String, Field> fields = new LinkedHashMap<>();
        try {
            DataObject dob = DataAccessUtil.getInstance().get("UDFDefinition",
                    new Criteria(Column.getColumn("UDFDefinition", "TABLENAME"), holder.getTableName(), Criteria.EQUAL, false));
            for (Iterator<Row> rows = dob.getRows("UDFDefinition"); rows.hasNext();) {
                Row row = rows.next();
                String type = row.getString("DISPLAYTYPE");
                // The name prefix depends only on the display type. For example, UDFID 12 of type
                // "Pick List" becomes udf_pick_12, and any other type becomes udf_char_12.
                Field field = new DynamicField(holder.getEntity(), ("Pick List".equals(type) ? "udf_pick_" : "udf_char_") + row.getLong("UDFID"), new JSONObject()
                        .put("id", row.getLong("UDFID")).put("display_type", type).put("table", holder.getTableName()).put("udf_template_pk", holder.getUdfTemplateTablePK())
                        .put("column", row.getString("COLUMNNAME")).put("display_value", row.getString("DISPLAYNAME")));
                fields.put(field.getName(), field);
            }
        } catch (Exception e) {
            // Read failures are rethrown unchecked, so callers need no throws clause but still see
            // the cause.
            throw new IllegalStateException("Cannot read the UDFs of " + holder, e);
        }
        return fields;
    }

    /** The holder's field of the name, or null. */
    public static Field getDynamicField(Field holder, String name) {
        // Builds the whole map just to find one name; an unknown name gives null.
        return getDynamicFields(holder).get(name);
    }
}
