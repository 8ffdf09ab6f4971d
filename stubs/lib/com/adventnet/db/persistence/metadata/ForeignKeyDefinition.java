package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the persistence framework's foreign-key metadata: one foreign key between two tables,
 * read from the database's own JDBC metadata by {@link TableDefinition}.
 */
public class ForeignKeyDefinition {

    private final String childTable;
    private final String childColumn;
    private final String parentTable;
    private final String parentColumn;

    public ForeignKeyDefinition(String childTable, String childColumn, String parentTable, String parentColumn) {
        this.childTable = childTable;
        this.childColumn = childColumn;
        this.parentTable = parentTable;
        this.parentColumn = parentColumn;
    }

    public String getChildTable() {
        return childTable;
    }

    public String getChildColumn() {
        return childColumn;
    }

    public String getParentTable() {
        return parentTable;
    }

    public String getParentColumn() {
        return parentColumn;
    }
}
