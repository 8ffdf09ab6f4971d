package com.calvodex.mdh;

/**
 * Users across the help desks.
 */
public class MDHUsers {

    /** The built-in user that scheduled and internal work runs as (seeded in data.sql). */
    private static final Long SYSTEM_USER = 3L;

    private static final MDHUsers INSTANCE = new MDHUsers();

    private MDHUsers() {
    }

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    public Long getSystemUser() {
        return SYSTEM_USER;
    }
}
