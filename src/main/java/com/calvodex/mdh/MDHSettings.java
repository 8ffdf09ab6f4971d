package com.calvodex.mdh;

import com.adventnet.servicedesk.server.utils.ServerConfiguration;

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

    /** Whether this is the asset-only build: the setting build.asset. */
    public boolean isAssetBuild() {
        return Boolean.parseBoolean(ServerConfiguration.get("build.asset", "false"));
    }
}
