package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the persistence framework's row. Column names are matched without regard to case and
 * values are converted to the column's type when set. A new row of a table with a generated key gets
 * its key at once, so it can be used in other new rows before the insert. Rows read from the database
 * remember which columns were set afterwards, and only those are written back.
 */
public class Row {

    private final TableDefinition definition;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> changed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private boolean isNew;

    public Row(String tableName) {
        this.definition = TableDefinition.get(tableName);
        this.isNew = true;
        if (definition.isGeneratedKey()) {
            values.put(definition.getPrimaryKey(), DataAccess.generateId(definition));
        }
    }

    Row(TableDefinition definition) {
        this.definition = definition;
        this.isNew = false;
    }

    public String getTableName() {
        return definition.getName();
    }

    public Object get(String column) {
        return values.get(column);
    }

    public Long getLong(String column) {
        return (Long) TableDefinition.convert(values.get(column), java.sql.Types.BIGINT);
    }

    public Integer getInt(String column) {
        return (Integer) TableDefinition.convert(values.get(column), java.sql.Types.INTEGER);
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String column) {
        return (Boolean) TableDefinition.convert(values.get(column), java.sql.Types.BOOLEAN);
    }

    public void set(String column, Object value) {
        String name = definition.getColumnName(column);
        values.put(name, TableDefinition.convert(value, definition.getSQLType(name)));
        changed.add(name);
    }

    /** The columns with a value in this row, and their values. */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /** The key's value; for a composite key, the list of its columns' values. */
    public Object getPrimaryKeyValue() {
        if (definition.getPrimaryKeys().size() > 1) {
            List<Object> key = new ArrayList<>();
            for (String column : definition.getPrimaryKeys()) {
                key.add(values.get(column));
            }
            return key.contains(null) ? null : key;
        }
        return definition.getPrimaryKey() == null ? null : values.get(definition.getPrimaryKey());
    }

    TableDefinition getDefinition() {
        return definition;
    }

    void load(String column, Object value) {
        values.put(column, value);
    }

    boolean isNew() {
        return isNew;
    }

    Set<String> getChangedColumns() {
        return changed;
    }

    void markStored() {
        isNew = false;
        changed.clear();
    }

    @Override
    public String toString() {
        return definition.getName() + values;
    }
}
