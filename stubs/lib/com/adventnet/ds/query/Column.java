package com.adventnet.ds.query;

/**
 * Stand-in for the query framework's column: a table column, "*" for all columns of a table, or a
 * function (MAX, COUNT, or one named with {@link #createFunction}) over columns and values.
 */
public class Column {

    private String tableName;
    private String columnName;
    private String tableAlias;
    private String columnAlias;
    private String function;
    private Object[] arguments;
    private int type = java.sql.Types.OTHER;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    /** A function column, e.g. REPLACE(column, 'old', 'new'); arguments are columns or values. */
    public static Column createFunction(String function, Object[] arguments) {
        Column first = null;
        for (Object arg : arguments) {
            if (arg instanceof Column) {
                first = (Column) arg;
                break;
            }
        }
        Column col = new Column(first == null ? null : first.getTableName(), first == null ? function : first.getColumnName());
        col.function = function;
        col.arguments = arguments;
        return col;
    }

    public Column maximum() {
        return createFunction("MAX", new Object[]{this});
    }

    public Column count() {
        return createFunction("COUNT", new Object[]{this});
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getTableAlias() {
        return tableAlias == null ? tableName : tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnAlias() {
        return columnAlias == null ? columnName : columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getFunction() {
        return function;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return function == null ? tableName + "." + columnName : function + "(" + tableName + "." + columnName + ")";
    }
}
