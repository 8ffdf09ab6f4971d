package com.adventnet.ds.query;

/**
 * Stand-in for the query framework's criteria: a comparison of a column with a value, or two criteria
 * joined by AND or OR. {@link #and} and {@link #or} return a new criteria and change neither operand,
 * so {@code a.and(b).or(c)} reads as {@code (a AND b) OR c}.
 *
 * Comparators: 0 equal (IS NULL for null), 1 not equal (IS NOT NULL for null), 2 LIKE with '*' as the
 * wildcard, 4 &gt;=, 5 &gt;, 6 &lt;=, 7 &lt;, 8 IN (an array, a collection or a {@link DerivedColumn}),
 * 9 NOT IN, 12 and 21 contains, 14 BETWEEN (a two-element array).
 */
public class Criteria {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int GREATER_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int LESS_EQUAL = 6;
    public static final int LESS_THAN = 7;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
    public static final int CONTAINS = 12;
    public static final int CONTAINS_TEXT = 21;
    public static final int BETWEEN = 14;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;

    private final Criteria left;
    private final Criteria right;
    private final boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column col, Object val, int comp) {
        return and(new Criteria(col, val, comp));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    public Criteria or(Column col, Object val, int comp) {
        return or(new Criteria(col, val, comp));
    }

    public boolean isLeaf() {
        return left == null;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public boolean isAnd() {
        return isAnd;
    }

    /** The table of the first column this criteria compares. */
    public String getTableName() {
        return isLeaf() ? column.getTableName() : left.getTableName();
    }

    @Override
    public String toString() {
        if (isLeaf()) {
            Object shown = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
            return column + " " + comparator + " " + shown;
        }
        return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
    }
}
