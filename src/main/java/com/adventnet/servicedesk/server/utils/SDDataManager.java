/*
 * Answers build and folder questions from ServerConfiguration through a stateless singleton.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * The server's build and folders.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    private SDDataManager() {
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /** Whether this is a demo build (setting build.demo), where uploads are not offered. */
    public boolean isDemoBuild() {
        // parseBoolean is true only for "true" in any letter case, so a missing setting or any
        // other text means this is not a demo build.
        return Boolean.parseBoolean(ServerConfiguration.get("build.demo", "false"));
    }

    /** The server's root folder (the application home), ending with a separator. */
    public String getRootDir() {
        return ServerConfiguration.getHomeDir().getPath() + File.separator;
    }
}
