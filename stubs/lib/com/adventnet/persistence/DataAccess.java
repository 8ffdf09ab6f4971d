package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Stand-in for the persistence framework's data access, over H2 through JDBC. Queries become SQL with
 * their values as parameters; work runs in the thread's {@link Transaction} when one is running.
 */
public class DataAccess {

    private static volatile JdbcConnectionPool pool;

    private static final Map<String, Long> LAST_IDS = new ConcurrentHashMap<>();

    private DataAccess() {
    }

    /** Opens the database; called once by the application's start. */
    public static synchronized void initialize(String url, String user, String password) {
        if (pool != null) {
            pool.dispose();
        }
        pool = JdbcConnectionPool.create(url, user, password);
        pool.setMaxConnections(50);
        LAST_IDS.clear();
        TableDefinition.clearCache();
    }

    /** Closes the database. */
    public static synchronized void shutdown() {
        if (pool != null) {
            pool.dispose();
            pool = null;
        }
    }

    /** A new connection of its own, outside the thread's transaction; the caller closes it. */
    public static Connection getConnection() throws SQLException {
        if (pool == null) {
            throw new SQLException("The database is not open");
        }
        return pool.getConnection();
    }

    private interface Work<T> {
        T run(Connection con) throws SQLException;
    }

    private static <T> T execute(String what, Work<T> work) throws DataAccessException {
        try {
            Connection txn = Transaction.currentConnection();
            if (txn != null) {
                return work.run(txn);
            }
            try (Connection con = getConnection()) {
                return work.run(con);
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(what + " failed: " + e.getMessage(), e);
        }
    }

    /** The next key of a table with a generated key, above every key it holds or handed out. */
    static synchronized Long generateId(TableDefinition def) {
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT MAX(" + quote(def.getPrimaryKey()) + ") FROM " + quote(def.getName()));
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            long max = rs.getLong(1);
            long next = Math.max(max, LAST_IDS.getOrDefault(def.getName(), 0L)) + 1;
            LAST_IDS.put(def.getName(), next);
            return next;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot generate a key for " + def.getName(), e);
        }
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return execute("Select on " + query.getTableList().get(0), con -> {
            List<Object> params = new ArrayList<>();
            List<String[]> targets = new ArrayList<>();
            String sql = selectSQL(query, params, targets);
            WritableDataObject dob = new WritableDataObject();
            Map<String, Row> seen = new LinkedHashMap<>();
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rowsByTable = new LinkedHashMap<>();
                    for (int i = 0; i < targets.size(); i++) {
                        String table = targets.get(i)[0].toUpperCase(Locale.ROOT);
                        Row row = rowsByTable.computeIfAbsent(table, t -> new Row(TableDefinition.get(t)));
                        TableDefinition def = row.getDefinition();
                        String column = targets.get(i)[1];
                        Object value = rs.getObject(i + 1);
                        if (def.hasColumn(column)) {
                            column = def.getColumnName(column);
                            value = TableDefinition.convert(value, def.getSQLType(column));
                        }
                        row.load(column, value);
                    }
                    for (Row row : rowsByTable.values()) {
                        if (row.getValues().values().stream().allMatch(v -> v == null)) {
                            continue;
                        }
                        Object pk = row.getPrimaryKeyValue();
                        String key = row.getTableName() + ":" + (pk != null ? pk : row.getValues().toString());
                        if (!seen.containsKey(key)) {
                            seen.put(key, row);
                            dob.addRow(row);
                        }
                    }
                }
            }
            return dob;
        });
    }

    /** Inserts the new rows and writes the changed columns of the others, in one transaction. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        Transaction txn = Transaction.getInstance();
        txn.begin();
        Set<String> tables = new LinkedHashSet<>();
        try {
            for (Row row : ((WritableDataObject) dataObject).getAllRows()) {
                if (row.isNew()) {
                    insert(row);
                    tables.add(row.getTableName());
                } else if (!row.getChangedColumns().isEmpty()) {
                    updateRow(row);
                    tables.add(row.getTableName());
                }
            }
            txn.commit();
        } catch (DataAccessException | RuntimeException e) {
            txn.rollback();
            throw e;
        }
        for (Row row : ((WritableDataObject) dataObject).getAllRows()) {
            row.markStored();
        }
        tables.forEach(DataAccess::tableChanged);
        return dataObject;
    }

    /** Inserts the rows of a data object of new rows. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    private static void insert(Row row) throws DataAccessException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        row.getValues().forEach((column, value) -> {
            if (value != null) {
                columns.add(quote(column));
                params.add(value);
            }
        });
        String sql = "INSERT INTO " + quote(row.getTableName()) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        if (columns.isEmpty()) {
            sql = "INSERT INTO " + quote(row.getTableName()) + " DEFAULT VALUES";
        }
        String insertSQL = sql;
        execute("Insert into " + row.getTableName(), con -> {
            try (PreparedStatement ps = prepare(con, insertSQL, params)) {
                return ps.executeUpdate();
            }
        });
    }

    private static void updateRow(Row row) throws DataAccessException {
        String pk = row.getDefinition().getPrimaryKey();
        if (pk == null || row.getPrimaryKeyValue() == null) {
            throw new DataAccessException("A row of " + row.getTableName() + " without its key cannot be updated");
        }
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String column : row.getChangedColumns()) {
            sets.add(quote(column) + " = ?");
            params.add(row.get(column));
        }
        List<String> keys = new ArrayList<>();
        for (String key : row.getDefinition().getPrimaryKeys()) {
            keys.add(quote(key) + " = ?");
            params.add(row.getValues().get(key));
        }
        String sql = "UPDATE " + quote(row.getTableName()) + " SET " + String.join(", ", sets) + " WHERE " + String.join(" AND ", keys);
        execute("Update of " + row.getTableName(), con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Runs an update query; returns the number of rows changed. */
    public static int update(UpdateQuery query) throws DataAccessException {
        TableDefinition def = TableDefinition.get(query.getTableName());
        List<Object> params = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            String column = def.getColumnName(entry.getKey());
            if (entry.getValue() instanceof Column) {
                sets.add(quote(column) + " = " + columnSQL((Column) entry.getValue(), params));
            } else {
                sets.add(quote(column) + " = ?");
                params.add(TableDefinition.convert(entry.getValue(), def.getSQLType(column)));
            }
        }
        String sql = "UPDATE " + quote(def.getName()) + " SET " + String.join(", ", sets)
                + (query.getCriteria() == null ? "" : " WHERE " + criteriaSQL(query.getCriteria(), params));
        int count = execute("Update of " + def.getName(), con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
        tableChanged(def.getName());
        return count;
    }

    /** Deletes the rows of the criteria's table that match it; returns how many. */
    public static int delete(Criteria criteria) throws DataAccessException {
        TableDefinition def = TableDefinition.get(criteria.getTableName());
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + quote(def.getName()) + " WHERE " + criteriaSQL(criteria, params);
        int count = execute("Delete from " + def.getName(), con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
        tableChanged(def.getName());
        return count;
    }

    /** Runs a query and returns its result as a table of values, one array a row. */
    public static List<Object[]> executeQuery(SelectQuery query) throws DataAccessException {
        return execute("Select on " + query.getTableList().get(0), con -> {
            List<Object> params = new ArrayList<>();
            String sql = selectSQL(query, params, new ArrayList<>());
            List<Object[]> result = new ArrayList<>();
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] values = new Object[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    result.add(values);
                }
            }
            return result;
        });
    }

    /** The number of rows a query gives without its range. */
    public static long getCount(SelectQuery query) throws DataAccessException {
        Range range = query.getRange();
        query.setRange(null);
        try {
            return execute("Count on " + query.getTableList().get(0), con -> {
                List<Object> params = new ArrayList<>();
                String sql = "SELECT COUNT(*) FROM (" + selectSQL(query, params, new ArrayList<>()) + ") counted";
                try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            });
        } finally {
            query.setRange(range);
        }
    }

    private static void tableChanged(String tableName) {
        CacheManager.getCacheRepository().tableChanged(tableName);
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    private static String qualified(String table, String column) {
        TableDefinition def = TableDefinition.get(table);
        return quote(def.getName()) + "." + quote(def.getColumnName(column));
    }

    private static String selectSQL(SelectQuery query, List<Object> params, List<String[]> targets) {
        List<Table> tables = query.getTableList();
        List<String> items = new ArrayList<>();
        List<Column> columns = new ArrayList<>(query.getSelectColumns());
        if (columns.isEmpty()) {
            columns.add(Column.getColumn(tables.get(0).getTableName(), "*"));
        }
        for (Column col : columns) {
            if (col.getFunction() == null && "*".equals(col.getColumnName())) {
                TableDefinition def = TableDefinition.get(col.getTableName());
                for (String name : def.getColumns()) {
                    items.add(quote(def.getName()) + "." + quote(name));
                    targets.add(new String[]{def.getName(), name});
                }
            } else {
                items.add(columnSQL(col, params));
                targets.add(new String[]{col.getTableAlias(), col.getColumnAlias()});
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", items));
        sql.append(" FROM ").append(quote(TableDefinition.get(tables.get(0).getTableName()).getName()));
        for (Join join : query.getJoins()) {
            sql.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ")
                    .append(quote(TableDefinition.get(join.getJoinTable()).getName())).append(" ON ");
            for (int i = 0; i < join.getBaseColumns().length; i++) {
                sql.append(i > 0 ? " AND " : "").append(qualified(join.getBaseTable(), join.getBaseColumns()[i]))
                        .append(" = ").append(qualified(join.getJoinTable(), join.getJoinColumns()[i]));
            }
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(criteriaSQL(query.getCriteria(), params));
        }
        if (!query.getGroupByColumns().isEmpty()) {
            List<String> groups = new ArrayList<>();
            for (Column col : query.getGroupByColumns()) {
                groups.add(columnSQL(col, params));
            }
            sql.append(" GROUP BY ").append(String.join(", ", groups));
        }
        if (query.getSortColumns() != null) {
            List<String> sorts = new ArrayList<>();
            for (SortColumn sort : query.getSortColumns()) {
                sorts.add(columnSQL(sort.getColumn(), params) + (sort.isAscending() ? " ASC" : " DESC"));
            }
            sql.append(" ORDER BY ").append(String.join(", ", sorts));
        }
        Range range = query.getRange();
        if (range != null) {
            sql.append(" LIMIT ").append(range.getNumberOfObjects()).append(" OFFSET ").append(range.getOffset());
        }
        return sql.toString();
    }

    private static String columnSQL(Column col, List<Object> params) {
        if (col.getFunction() == null) {
            return qualified(col.getTableName(), col.getColumnName());
        }
        List<String> args = new ArrayList<>();
        for (Object arg : col.getArguments()) {
            if (arg instanceof Column) {
                args.add(columnSQL((Column) arg, params));
            } else {
                args.add("?");
                params.add(arg);
            }
        }
        return col.getFunction() + "(" + String.join(", ", args) + ")";
    }

    private static int typeOf(Column col) {
        if (col.getFunction() != null) {
            return col.getType();
        }
        TableDefinition def = TableDefinition.get(col.getTableName());
        return def.getSQLType(def.getColumnName(col.getColumnName()));
    }

    /** The values of an IN or BETWEEN operand: an array, a collection, or a single value. */
    static List<Object> toList(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    private static String criteriaSQL(Criteria criteria, List<Object> params) {
        if (!criteria.isLeaf()) {
            return "(" + criteriaSQL(criteria.getLeftCriteria(), params) + (criteria.isAnd() ? " AND " : " OR ")
                    + criteriaSQL(criteria.getRightCriteria(), params) + ")";
        }
        String col = columnSQL(criteria.getColumn(), params);
        int type = typeOf(criteria.getColumn());
        Object value = criteria.getValue();
        boolean text = type == Types.VARCHAR || type == Types.CLOB || type == Types.CHAR || type == Types.LONGVARCHAR;
        boolean ignoreCase = text && !criteria.isCaseSensitive();
        String operator;
        switch (criteria.getComparator()) {
            case Criteria.EQUAL:
                if (value == null || value.equals(null)) {
                    return col + " IS NULL";
                }
                operator = " = ";
                break;
            case Criteria.NOT_EQUAL:
                if (value == null || value.equals(null)) {
                    return col + " IS NOT NULL";
                }
                params.add(ignoreCase ? value.toString().toUpperCase(Locale.ROOT) : TableDefinition.convert(value, type));
                return "(" + (ignoreCase ? "UPPER(" + col + ")" : col) + " <> ? OR " + col + " IS NULL)";
            case Criteria.LIKE:
                params.add(escapeLike(value.toString().toUpperCase(Locale.ROOT)).replace("*", "%"));
                return "UPPER(" + col + ") LIKE ? ESCAPE '\\'";
            case Criteria.GREATER_EQUAL:
                operator = " >= ";
                break;
            case Criteria.GREATER_THAN:
                operator = " > ";
                break;
            case Criteria.LESS_EQUAL:
                operator = " <= ";
                break;
            case Criteria.LESS_THAN:
                operator = " < ";
                break;
            case Criteria.IN:
            case Criteria.NOT_IN:
                String not = criteria.getComparator() == Criteria.NOT_IN ? " NOT" : "";
                if (value instanceof DerivedColumn) {
                    List<String[]> targets = new ArrayList<>();
                    return col + not + " IN (" + selectSQL(((DerivedColumn) value).getSubQuery(), params, targets) + ")";
                }
                List<Object> values = toList(value);
                if (values.isEmpty()) {
                    return not.isEmpty() ? "1 = 0" : "1 = 1";
                }
                List<String> marks = new ArrayList<>();
                for (Object v : values) {
                    marks.add("?");
                    params.add(ignoreCase ? String.valueOf(v).toUpperCase(Locale.ROOT) : TableDefinition.convert(v, type));
                }
                return (ignoreCase ? "UPPER(" + col + ")" : col) + not + " IN (" + String.join(", ", marks) + ")";
            case Criteria.CONTAINS:
            case Criteria.CONTAINS_TEXT:
                params.add("%" + escapeLike(value.toString()) + "%");
                return col + " LIKE ? ESCAPE '\\'";
            case Criteria.BETWEEN:
                List<Object> bounds = toList(value);
                params.add(TableDefinition.convert(bounds.get(0), type));
                params.add(TableDefinition.convert(bounds.get(1), type));
                return col + " BETWEEN ? AND ?";
            default:
                throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
        }
        if (value instanceof Column) {
            return col + operator + columnSQL((Column) value, params);
        }
        if (ignoreCase) {
            params.add(value.toString().toUpperCase(Locale.ROOT));
            return "UPPER(" + col + ")" + operator + "?";
        }
        params.add(TableDefinition.convert(value, type));
        return col + operator + "?";
    }

    private static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
