package com.adventnet.db.persistence.metadata;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the persistence framework's table metadata. Columns, their SQL types, the primary key,
 * whether the key is generated, and the foreign keys are read from the database's own JDBC metadata.
 * Names are matched without regard to case; a view counts as a table (without keys).
 */
public class TableDefinition {

    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final List<String> columns = new ArrayList<>();
    private final Map<String, Integer> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final List<String> primaryKeys = new ArrayList<>();
    private String primaryKey;
    private boolean generated;

    private TableDefinition(String name) {
        this.name = name;
    }

    /** The definition of a table, or an IllegalArgumentException when the database has no such table. */
    public static TableDefinition get(String table) {
        String key = table.toUpperCase(Locale.ROOT);
        TableDefinition def = CACHE.get(key);
        if (def == null) {
            def = load(table);
            CACHE.put(key, def);
        }
        return def;
    }

    /** Forgets all definitions, after the schema was created or changed. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static TableDefinition load(String table) {
        try (Connection con = DataAccess.getConnection()) {
            DatabaseMetaData md = con.getMetaData();
            String actual = null;
            try (ResultSet rs = md.getTables(null, "PUBLIC", null, new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                        actual = rs.getString("TABLE_NAME");
                    }
                }
            }
            if (actual == null) {
                throw new IllegalArgumentException("Unknown table " + table);
            }
            TableDefinition def = new TableDefinition(actual);
            try (ResultSet rs = md.getColumns(null, "PUBLIC", actual, null)) {
                while (rs.next()) {
                    String col = rs.getString("COLUMN_NAME");
                    def.columns.add(col);
                    def.names.put(col, col);
                    def.types.put(col, rs.getInt("DATA_TYPE"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        def.generated = true;
                    }
                }
            }
            Map<Integer, String> keyColumns = new TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", actual)) {
                while (rs.next()) {
                    keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            def.primaryKeys.addAll(keyColumns.values());
            def.primaryKey = def.primaryKeys.isEmpty() ? null : def.primaryKeys.get(0);
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", actual)) {
                while (rs.next()) {
                    def.foreignKeys.add(new ForeignKeyDefinition(actual, rs.getString("FKCOLUMN_NAME"),
                            rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")));
                }
            }
            // The database reports them in no fixed order: keys on the primary key first, then by column.
            def.foreignKeys.sort(Comparator.comparing((ForeignKeyDefinition fk) -> !def.primaryKeys.contains(fk.getChildColumn()))
                    .thenComparing(fk -> def.columns.indexOf(fk.getChildColumn())));
            return def;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the metadata of " + table, e);
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }

    /** The column's name as the database holds it; an IllegalArgumentException when there is none. */
    public String getColumnName(String column) {
        String actual = names.get(column);
        if (actual == null) {
            throw new IllegalArgumentException("Unknown column " + name + "." + column);
        }
        return actual;
    }

    public boolean hasColumn(String column) {
        return names.containsKey(column);
    }

    public int getSQLType(String column) {
        Integer type = types.get(column);
        return type == null ? Types.OTHER : type;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    /** All the columns of the primary key, in key order (more than one for a composite key). */
    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public boolean isGeneratedKey() {
        return generated && primaryKey != null;
    }

    /**
     * The value converted to the Java type of a column of the given SQL type: Long, Integer, Boolean,
     * String (a JSON object becomes its text), Timestamp or Double. JSON's null becomes null; a text
     * that is not a number is left as it is for the database to refuse.
     */
    public static Object convert(Object value, int sqlType) {
        if (value == null || value.equals(null)) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    return value instanceof Number ? (Object) ((Number) value).longValue()
                            : value instanceof Boolean ? (Object) ((Boolean) value ? 1L : 0L) : (Object) Long.valueOf(value.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Number ? (Object) ((Number) value).intValue()
                            : value instanceof Boolean ? (Object) ((Boolean) value ? 1 : 0) : (Object) Integer.valueOf(value.toString().trim());
                case Types.BOOLEAN:
                case Types.BIT:
                    return value instanceof Boolean ? value : value instanceof Number ? (Object) (((Number) value).intValue() != 0)
                            : (Object) Boolean.valueOf(value.toString().trim());
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) Double.valueOf(value.toString().trim());
                case Types.TIMESTAMP:
                    return value instanceof java.sql.Timestamp ? value : value instanceof java.util.Date ? (Object) new java.sql.Timestamp(((java.util.Date) value).getTime())
                            : value instanceof Number ? (Object) new java.sql.Timestamp(((Number) value).longValue()) : (Object) java.sql.Timestamp.valueOf(value.toString().trim());
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                case Types.NVARCHAR:
                case Types.NCLOB:
                    if (value instanceof java.sql.Clob) {
                        java.sql.Clob clob = (java.sql.Clob) value;
                        return clob.getSubString(1, (int) clob.length());
                    }
                    return value instanceof String ? value : value.toString();
                default:
                    return value;
            }
        } catch (IllegalArgumentException | SQLException e) {
            return value;
        }
    }

    /** The foreign keys of this table that point at other tables. */
    public List<ForeignKeyDefinition> getForeignKeys() {
        return foreignKeys;
    }
}
