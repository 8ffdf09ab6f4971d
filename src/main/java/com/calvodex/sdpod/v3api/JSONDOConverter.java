/*
 * Maps entity beans to database rows and rows back to beans, taking table and column names from
 * the field metadata. getTables and getSelectQuery collect the entity table plus every partial
 * table a field lives in and left-join them, choosing join columns from the foreign key between
 * the tables. convertToDO uses that query to load rows for updates and writes only changed
 * columns. toBean and getLookupValue follow the same joins to build JSON, and each lookup value
 * costs one further query per referenced record.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an entity's beans into rows of its tables and back. Each field is held in the column the
 * metadata names, in the entity's table or in a partial table that shares its key.
 */
public class JSONDOConverter {

    private JSONDOConverter() {
    }

    /** The tables of an entity: its own, then its partial tables. */
    public static Set<String> getTables(Entity entity) {
        // A linked set keeps the entity table first and drops repeats, so a table shared by many
        // fields is joined only once.
        Set<String> tables = new LinkedHashSet<>();
        tables.add(entity.getTableName());
        for (Field field : entity.getFields()) {
            if (field.getColumnName() != null) {
                tables.add(field.getTableName());
            }
        }
        return tables;
    }

    /** A query of the entity's rows: its table and partial tables, all columns. */
    public static SelectQuery getSelectQuery(Entity entity) {
        String main = entity.getTableName();
        SelectQuery query = new SelectQueryImpl(Table.getTable(main));
        query.addSelectColumn(Column.getColumn(main, "*"));
        for (String table : getTables(entity)) {
            // The comparison ignores case, so a field that names the main table in different
            // letter case is not joined to itself.
            if (!table.equalsIgnoreCase(main)) {
                query.addJoin(partialJoin(entity, table));
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
        }
        return query;
    }

    /** The join of a partial table: on its key, or on the entity table's reference to it (a table it refers to). */
    private static Join partialJoin(Entity entity, String table) {
        String mainKey = entity.getIdentifierField().getColumnName();
        // When no foreign key is found (null), the code falls through to joining on the main key
        // column name on both sides.
        ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(table, entity.getTableName());
        if (isReferredTable(entity, fk)) {
            // When the entity table is the child of the key, its referencing column joins the
            // partial table's referenced column.
            return new Join(entity.getTableName(), table, new String[]{fk.getChildColumn()}, new String[]{fk.getParentColumn()}, Join.LEFT_JOIN);
        }
        // When the partial table is the child, its foreign key column holds the entity id;
        // otherwise the partial table is joined on a column with the same name as the entity's
        // key.
        String partialKey = fk != null && fk.getChildTable().equalsIgnoreCase(table) ? fk.getChildColumn() : mainKey;
        return new Join(entity.getTableName(), table, new String[]{mainKey}, new String[]{partialKey}, Join.LEFT_JOIN);
    }

    private static boolean isReferredTable(Entity entity, ForeignKeyDefinition fk) {
        // A self-referencing key on the entity table does not count, because its parent table is
        // the entity's own table.
        return fk != null && fk.getChildTable().equalsIgnoreCase(entity.getTableName()) && !fk.getParentTable().equalsIgnoreCase(entity.getTableName());
    }

    /** The column of a partial table that holds the entity's key. */
    private static String partialKey(Entity entity, String table) {
        // Reuses partialJoin, so this column is always the one the select query joins on.
        return partialJoin(entity, table).getJoinColumns()[0];
    }

    /**
     * The rows the request's current bean becomes: new rows on add; on update the stored rows, with
     * the columns whose values differ set; and the mapping rows of mapped collections given.
     */
    public static DataObject convertToDO(APIRequest request) throws Exception {
        Entity entity = request.entity;
        EntityBeanObject bean = request.inputData.getCurrentBeanObject();
        String main = entity.getTableName();
        DataObject dob;
        Long id;
        // An add starts from an empty writable data object with one main row; an update loads the
        // stored rows through the same joins the reads use.
        if (request.operation == EntityOperation.ADD) {
            dob = new WritableDataObject();
            Row mainRow = new Row(main);
            dob.addRow(mainRow);
            Field idField = entity.getIdentifierField();
            // If the fresh row holds no id value, the bean's identifier field supplies it.
            id = mainRow.getLong(idField.getColumnName());
            if (id == null) {
                id = EntityBeanObject.toLong(bean.opt(idField.getName()));
                mainRow.set(idField.getColumnName(), id);
            }
        } else {
            id = request.entityId;
            SelectQuery query = getSelectQuery(entity);
            // Loads the record by id through getSelectQuery, so its partial-table rows come along
            // and are edited instead of being added again.
            query.setCriteria(new Criteria(Column.getColumn(main, entity.getIdentifierField().getColumnName()), id, Criteria.EQUAL));
            dob = DataAccess.get(query);
        }
        for (Field field : entity.getFields()) {
            if (field.getColumnName() == null || field.isIdentifier() || field.getFieldType() == FieldType.COLLECTION
                    || isReferredTable(entity, QueryConstructor.getSuitableFK(field.getTableName(), main))) {
                continue;
            }
            boolean given = bean.has(field.getName());
            // Absent fields are left alone on update; on add, a field with a default value that
            // the bean lacks gets the default, and other absent fields are skipped.
            if (!given && (request.operation != EntityOperation.ADD || field.getDefaultValue() == null)) {
                continue;
            }
            Object value = given ? toColumnValue(field, bean.get(field.getName())) : field.getDefaultValue();
            // Partial rows are created on demand with the key filled in, so a partial table gets a
            // row only when one of its fields is written.
            Row row = rowOf(dob, entity, field.getTableName(), id);
            Object stored = row.get(field.getColumnName());
            // Values are compared by their string form, so a stored Long 5 and an input Integer 5
            // count as equal and no write is made.
            if (request.operation == EntityOperation.ADD || !sameValue(stored, value)) {
                row.set(field.getColumnName(), value);
            }
        }
        for (Field field : entity.getFields()) {
            // Only fields whose metadata names a mapping_table, and only when the caller's input
            // sent that field.
            String mapping = field.getDefinition().optString("mapping_table", null);
            if (mapping == null || !request.inputData.getBeanObjectInInput().has(field.getName())) {
                continue;
            }
            // A collection of records written on their own, linked by rows of a mapping table: the
            // given records' ids replace the links.
            Field back = field.getRefEntity().getFieldByName(field.getRefFieldName());
            // On update every existing link of this record is deleted directly through DataAccess,
            // not through the returned data object, before new links are added; an empty array
            // therefore clears all links.
            if (request.operation != EntityOperation.ADD) {
                DataAccess.delete(new Criteria(Column.getColumn(mapping, back.getColumnName()), id, Criteria.EQUAL));
            }
            // A missing or non-array value adds no mapping rows.
            JSONArray records = bean.optJSONArray(field.getName());
            for (int i = 0; records != null && i < records.length(); i++) {
                Row row = new Row(mapping);
                row.set(back.getColumnName(), id);
                // Each element becomes a Long id, written in the column where the referenced
                // entity's key is found in this mapping table.
                row.set(partialKey(field.getRefEntity(), mapping), EntityBeanObject.toLong(records.get(i)));
                dob.addRow(row);
            }
        }
        return dob;
    }

    private static Row rowOf(DataObject dob, Entity entity, String table, Long id) {
        // Takes the first row of the table in the data object, so each partial table holds at most
        // one row per record written here.
        Row row = dob.getRow(table);
        if (row == null) {
            row = new Row(table);
            row.set(partialKey(entity, table), id);
            dob.addRow(row);
        }
        return row;
    }

    private static boolean sameValue(Object stored, Object value) {
        if (stored == null || value == null) {
            // Two nulls count as the same; a single null counts as different.
            return stored == value;
        }
        return stored.toString().equals(value.toString());
    }

    /** A field's value as its column holds it. */
    public static Object toColumnValue(Field field, Object value) {
        // Java null and JSON null both clear the column.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        switch (field.getFieldType()) {
            case LOOKUP:
                // A lookup is stored as the referenced record's id, as a Long.
                return EntityBeanObject.toLong(value);
            case DATETIME:
                // A datetime accepts either the {value, display_value} form made by toBeanValue or
                // a raw value; only value is kept.
                return EntityBeanObject.toLong(value instanceof JSONObject ? ((JSONObject) value).opt("value") : value);
            case JSON:
            case CRITERIA:
                // JSON and criteria values are stored as text and parsed back in toBeanValue.
                return value.toString();
            default:
                return value;
        }
    }

    /** The bean of the first record of the entity's table in the data object, or null. */
    public static EntityBeanObject convertToJSON(DataObject dob, Entity entity, APIRequest request) throws Exception {
        // Only the first main-table row is converted; any other rows of that table in the data
        // object are ignored.
        Row row = dob.getRow(entity.getTableName());
        return row == null ? null : toBean(dob, entity, row);
    }

    /** The bean of a record: the id as text, every field with a column, lookups as {id, name, ...}. */
    public static EntityBeanObject toBean(DataObject dob, Entity entity, Row mainRow) throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        for (Field field : entity.getFields()) {
            // Collections are not read here; the id is included and shown as text by toBeanValue.
            if (field.getColumnName() == null || field.getFieldType() == FieldType.COLLECTION) {
                continue;
            }
            bean.put(field.getName(), toBeanValue(field, columnValue(dob, entity, mainRow, field)));
        }
        return bean;
    }

    private static Object columnValue(DataObject dob, Entity entity, Row mainRow, Field field) {
        Join join = partialJoin(entity, field.getTableName());
        // Partial rows are matched on their join column against the main row's base column value,
        // so a data object holding many records still yields this record's partial row.
        Row row = field.getTableName().equalsIgnoreCase(entity.getTableName()) ? mainRow
                : dob.getRow(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), join.getJoinColumns()[0]), mainRow.get(join.getBaseColumns()[0]), Criteria.EQUAL));
        return row == null ? null : row.get(field.getColumnName());
    }

    /** A column's value as the bean shows it. */
    public static Object toBeanValue(Field field, Object value) throws Exception {
        if (value == null) {
            // A missing value becomes JSON null rather than Java null.
            return JSONObject.NULL;
        }
        switch (field.getFieldType()) {
            case LOOKUP:
                return getLookupValue(field.getRefEntity(), EntityBeanObject.toLong(value));
            case DATETIME:
                // The value is read as milliseconds since the epoch and displayed in the default
                // time zone and locale; with UTC and an English locale, 0 shows as Jan 1, 1970
                // 12:00 AM.
                long millis = ((Number) value).longValue();
                return new JSONObject().put("value", String.valueOf(millis))
                        .put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis)));
            case JSON:
            case CRITERIA:
                String text = value.toString().trim();
                // Text starting with [ or { after trimming is parsed back into JSON, and anything
                // else stays a string.
                return text.startsWith("[") ? new JSONArray(text) : text.startsWith("{") ? new JSONObject(text) : text;
            default:
                // Ids are returned as strings; other values are returned as stored.
                return field.isIdentifier() ? value.toString() : value;
        }
    }

    /**
     * A lookup value: {id, name} and the fields the referred entity lists as "lookup_fields", or JSON
     * null when the record is gone.
     */
    public static Object getLookupValue(Entity ref, Long id) throws Exception {
        // A null id gives JSON null without any query.
        if (id == null) {
            return JSONObject.NULL;
        }
        JSONObject value = new JSONObject().put("id", String.valueOf(id));
        if (ref == null) {
            // Without a referenced entity only the id can be given.
            return value;
        }
        SelectQuery query = getSelectQuery(ref);
        query.setCriteria(new Criteria(Column.getColumn(ref.getTableName(), ref.getIdentifierField().getColumnName()), id, Criteria.EQUAL));
        DataObject dob = DataAccess.get(query);
        Row row = dob.getRow(ref.getTableName());
        // A reference to a record that no longer exists gives JSON null rather than a bare id.
        if (row == null) {
            return JSONObject.NULL;
        }
        JSONArray shown = ref.getDefinition().optJSONArray("lookup_fields");
        if (shown == null) {
            // With no lookup_fields in the definition, only name is shown.
            shown = new JSONArray().put("name");
        }
        for (int i = 0; i < shown.length(); i++) {
            Field field = ref.getFieldByName(shown.getString(i));
            if (field != null && field.getColumnName() != null) {
                Object raw = columnValue(dob, ref, row, field);
                // A nested lookup is shown as {id} only, with no further query, so each lookup
                // value goes one level deep.
                value.put(field.getName(), field.getFieldType() == FieldType.LOOKUP
                        ? (raw == null ? JSONObject.NULL : new JSONObject().put("id", raw.toString())) : toBeanValue(field, raw));
            }
        }
        return value;
    }
}
