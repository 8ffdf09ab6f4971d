package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the query framework's select query implementation; the SQL is made by
 * {@link com.adventnet.persistence.DataAccess}.
 */
public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> groupBy = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addGroupByColumn(Column column) {
        groupBy.add(column);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        groupBy.clear();
        groupBy.addAll(groupByClause.getColumns());
    }

    @Override
    public List<Column> getGroupByColumns() {
        return groupBy;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List<SortColumn> columns) {
        List<SortColumn> copy = new ArrayList<>(columns);
        sortColumns.clear();
        sortColumns.addAll(copy);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns.isEmpty() ? null : new ArrayList<>(sortColumns);
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            Table t = new Table(join.getJoinTable());
            if (!tables.contains(t)) {
                tables.add(t);
            }
        }
        return tables;
    }
}
