/*
 * Every lookup scans the one row list for the table, ignoring case, and then evaluates the
 * criteria in memory, so each getRow gives the first match in list order.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the persistence framework's data object implementation. Rows are kept in the order
 * they were read or added, which is also the order in which new rows are inserted.
 */
public class WritableDataObject implements DataObject {

    private final List<Row> rows = new ArrayList<>();

    public WritableDataObject() {
    }

    List<Row> getAllRows() {
        return rows;
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                result.add(row);
            }
        }
        return result;
    }

    private List<Row> rowsOf(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row row : rowsOf(tableName)) {
            if (matches(criteria, row)) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    @Override
    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> list = rowsOf(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> list = rowsOf(tableName, criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableName, Row relatedRow) {
        // A foreign key between the two tables in either direction is tried first, with values
        // compared as strings; only when none matches does the search fall back to two keys that
        // point at the same parent column.
        TableDefinition table = TableDefinition.get(tableName);
        TableDefinition related = relatedRow.getDefinition();
        for (Row row : rowsOf(tableName)) {
            for (ForeignKeyDefinition fk : table.getForeignKeys()) {
                if (fk.getParentTable().equalsIgnoreCase(related.getName())
                        && sameValue(row.get(fk.getChildColumn()), relatedRow.get(fk.getParentColumn()))) {
                    return row;
                }
            }
            for (ForeignKeyDefinition fk : related.getForeignKeys()) {
                if (fk.getParentTable().equalsIgnoreCase(table.getName())
                        && sameValue(row.get(fk.getParentColumn()), relatedRow.get(fk.getChildColumn()))) {
                    return row;
                }
            }
        }
        // Rows of two tables that refer to the same parent row (e.g. a level's approval and its link row).
        for (Row row : rowsOf(tableName)) {
            for (ForeignKeyDefinition fk : table.getForeignKeys()) {
                for (ForeignKeyDefinition other : related.getForeignKeys()) {
                    if (fk.getParentTable().equalsIgnoreCase(other.getParentTable()) && fk.getParentColumn().equalsIgnoreCase(other.getParentColumn())
                            && sameValue(row.get(fk.getChildColumn()), relatedRow.get(other.getChildColumn()))) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    private static boolean sameValue(Object a, Object b) {
        return a != null && b != null && Objects.equals(a.toString(), b.toString());
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return rowsOf(tableName).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return rowsOf(tableName, criteria).iterator();
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
    }

    @Override
    public void updateRow(Row row) {
        // Row does not override equals, so this checks identity, and an equal but distinct row is
        // added again.
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    /**
     * Whether a row satisfies a criteria. Comparisons on columns of other tables are not judged here
     * and count as satisfied.
     */
    static boolean matches(Criteria criteria, Row row) {
        if (criteria == null) {
            return true;
        }
        if (!criteria.isLeaf()) {
            boolean left = matches(criteria.getLeftCriteria(), row);
            return criteria.isAnd() ? left && matches(criteria.getRightCriteria(), row)
                    : left || matches(criteria.getRightCriteria(), row);
        }
        String table = criteria.getColumn().getTableName();
        if (table != null && !table.equalsIgnoreCase(row.getTableName())) {
            return true;
        }
        TableDefinition def = row.getDefinition();
        String column = criteria.getColumn().getColumnName();
        int type = def.hasColumn(column) ? def.getSQLType(column) : java.sql.Types.OTHER;
        Object actual = row.get(column);
        Object value = criteria.getValue();
        switch (criteria.getComparator()) {
            case Criteria.EQUAL:
                return value == null ? actual == null : compare(actual, value, type, criteria.isCaseSensitive()) == 0;
            case Criteria.NOT_EQUAL:
                return value == null ? actual != null : actual == null || compare(actual, value, type, criteria.isCaseSensitive()) != 0;
            case Criteria.LIKE:
                // The match ignores case, and '*' is the only wildcard because every other
                // character is quoted.
                return actual != null && actual.toString().toUpperCase().matches(
                        ("\\Q" + value.toString().toUpperCase().replace("*", "\\E.*\\Q") + "\\E"));
            case Criteria.GREATER_EQUAL:
                return actual != null && compare(actual, value, type, true) >= 0;
            case Criteria.GREATER_THAN:
                return actual != null && compare(actual, value, type, true) > 0;
            case Criteria.LESS_EQUAL:
                return actual != null && compare(actual, value, type, true) <= 0;
            case Criteria.LESS_THAN:
                return actual != null && compare(actual, value, type, true) < 0;
            case Criteria.IN:
            case Criteria.NOT_IN:
                boolean found = false;
                for (Object v : DataAccess.toList(value)) {
                    found |= actual != null && compare(actual, v, type, criteria.isCaseSensitive()) == 0;
                }
                return criteria.getComparator() == Criteria.IN ? found : !found;
            case Criteria.CONTAINS:
            case Criteria.CONTAINS_TEXT:
                return actual != null && actual.toString().contains(value.toString());
            case Criteria.BETWEEN:
                List<Object> bounds = DataAccess.toList(value);
                return actual != null && compare(actual, bounds.get(0), type, true) >= 0 && compare(actual, bounds.get(1), type, true) <= 0;
            default:
                throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object value, int type, boolean caseSensitive) {
        Object expected = TableDefinition.convert(value, type);
        if (actual == null || expected == null) {
            return actual == expected ? 0 : 1;
        }
        if (actual instanceof String || expected instanceof String) {
            return caseSensitive ? actual.toString().compareTo(expected.toString())
                    : actual.toString().compareToIgnoreCase(expected.toString());
        }
        if (actual instanceof Number && expected instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        }
        return ((Comparable) actual).compareTo(expected);
    }
}
