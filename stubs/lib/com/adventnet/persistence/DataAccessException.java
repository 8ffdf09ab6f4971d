package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * Stand-in for the persistence framework's checked exception. The error code names what the database
 * refused with MySQL's numbers: 1062 duplicate key, 1452 missing referenced row, 1451 row still
 * referenced, 1048 null not allowed; any other refusal keeps the database's own code.
 */
public class DataAccessException extends Exception {

    public static final int DUPLICATE_ENTRY = 1062;
    public static final int NO_REFERENCED_ROW = 1452;
    public static final int ROW_IS_REFERENCED = 1451;
    public static final int BAD_NULL = 1048;

    private final int errorCode;

    public DataAccessException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = cause instanceof SQLException ? codeOf((SQLException) cause) : 0;
    }

    private static int codeOf(SQLException e) {
        switch (e.getErrorCode()) {
            case 23505:
                return DUPLICATE_ENTRY;
            case 23506:
                return NO_REFERENCED_ROW;
            case 23503:
                return ROW_IS_REFERENCED;
            case 23502:
                return BAD_NULL;
            default:
                return e.getErrorCode();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
