package com.adventnet.ds.query;

/**
 * Stand-in for the query framework's row range: the first row (0 and 1 both mean the first) and the
 * number of rows.
 */
public class Range {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    /** The number of rows to skip. */
    public int getOffset() {
        return Math.max(startIndex - 1, 0);
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
