package com.calvodex.ads.fw.adsync;

/**
 * Stand-in for the AD sync framework's constants: the deletion states of a synced object (its
 * IS_DELETED): seen in the directory, not yet seen in the running full sync, gone from the directory.
 */
public class ADSyncConstants {

    public static final int NOT_DELETED = 0;
    public static final int UNKNOWN = 1;
    public static final int DELETED = 2;
}
