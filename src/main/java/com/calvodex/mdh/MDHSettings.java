package com.calvodex.mdh;

/**
 * Settings of the help desks (MDH: several help desks in one installation).
 */
public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    private MDHSettings() {
    }

    public static MDHSettings getInstance() {
        return INSTANCE;
    }
}
